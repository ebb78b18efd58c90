// Stand-in for the PromptDialog library (me.leefeng.promptlibrary): click callback of a sheet button.
package me.leefeng.promptlibrary;

public interface PromptButtonListener {
    void onClick(PromptButton button);
}
