/*
 * Drains LogUploadTool's queue on a timer: joins the queued strings with newlines, clears the
 * queue and hands the text to saveText in one write.
 */
package com.selmetix.tools;

import java.util.TimerTask;

class LogWriteTask extends TimerTask {

    private final LogUploadTool outer;

    LogWriteTask(LogUploadTool outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if(outer.logArray.size() == 0) {
            // An empty queue cancels and drops the owner's timer, so the task stops running once
            // nothing is queued.
            if(outer.writeTimer != null) {
                outer.writeTimer.cancel();
                outer.writeTimer = null;
            }
            return ;
        }


        String waitWriteStr = "";
        for (int i = 0; i < outer.logArray.size(); i++) {
            String tmpStr = outer.logArray.get(i);
            if (waitWriteStr.length() == 0) {
                waitWriteStr = tmpStr;
            } else {
                waitWriteStr = waitWriteStr + "\n" + tmpStr;
            }
        }
        outer.logArray.clear();
        outer.saveText(waitWriteStr);

    }
}
