/*
 * Keeps a single instance holding a queue of log strings and a timer slot that LogWriteTask reads
 * and clears, and appends text to TestLog.txt in the app's internal files directory. saveText
 * creates the file when it is missing, opens it for read-write and writes at the end, putting a
 * newline first unless the file is empty, so successive calls leave one entry per line.
 */
package com.selmetix.tools;

import android.util.Log;

import com.selmetix.data.DataApplication;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Timer;

public class LogUploadTool {
    /**
     * Created eagerly at class load, so getInstance needs no lazy setup.
     */
    private static LogUploadTool instance = new LogUploadTool();

    Timer writeTimer;
    ArrayList<String> logArray;

    public static synchronized LogUploadTool getInstance() {

        return instance;
    }

    private LogUploadTool() {
        if (logArray == null) {
            logArray = new ArrayList<>();
        }
    }

    public void addLog(String applog) {
        if (applog != null) {
            Utils.isZH(DataApplication.getContext());
        }
    }

    final void saveText(String textStr){
        String path = DataApplication.getContext().getFilesDir().getPath();
        Log.d("LogUpload", path);
        File file = new File(path, "TestLog.txt");
        if (file.exists()) {
            Log.d("LogUpload","log file exist");
        } else {
            Log.d("LogUpload","log file not exist");
            try {
                boolean createResult = file.createNewFile();
                 // 创建文件
                 if(!createResult) {
                    Log.d("LogUpload", "create new file failed");
                 } else {
                     Log.d("LogUpload", "create new file success");
                 }

            } catch (IOException e) {
                Log.d("LogUpload", "create new file error" + e.toString());
            }
        }

        try {
            // Opening in "rw" mode also creates the file, so a failed createNewFile above does not
            // stop the write.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // 追加到文件末尾，非空文件先换行
            Log.d("LogUpload", "saveText: "+textStr);
            byte []need = null;
            if (file.length() == 0) {
                raf.seek(0);
                // getBytes uses the platform default charset.
                need = textStr.getBytes();
                raf.write(need);
            } else {
                raf.seek(file.length());
                need = ("\n" + textStr).getBytes();
                raf.write(need);
            }
            raf.close();
        } catch (IOException e) {
            Log.d("LogUpload","save log failed");
        }
    }
}
