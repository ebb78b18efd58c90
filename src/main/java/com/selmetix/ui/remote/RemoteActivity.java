package com.selmetix.ui.remote;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selmetix.bluetooth.BluetoothConstants;
import com.selmetix.bluetooth.instruction.InstructionEntity;
import com.selmetix.tools.UITools;
import com.selmetix.ui.R;
import com.selmetix.ui.ble.BluetoothService;
import com.selmetix.ui.other.BaseActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Remote fitting: the fitter's web page drives the hearing aid through JavaScriptInterface
 * ("android" in the page). Device replies are handed to the page's readData(frame), each frame as
 * an array of unsigned byte values. A page request for an ear's EEPROM (0x50, role 1 left, 2
 * right) is done here block by block: frame AA 08 50 role sizeHi sizeLo addrHi addrLo 00 55 for
 * EE_BLOCK_COUNT blocks of EE_BLOCK_SIZE bytes; the collected reply frames go to the interface.
 */
public class RemoteActivity extends BaseActivity {
    public static final String REMOTE_PAGE_PATH = "/remote/index.html";
    /**
     * With EE_BLOCK_COUNT, a read covers 16 × 16 = 256 bytes, at addresses 0, 16, …, 240.
     */
    private static final int EE_BLOCK_SIZE = 16;
    private static final int EE_BLOCK_COUNT = 16;

    /**
     * Ear whose EEPROM is read: 1 left, 2 right. Set by JavaScriptInterface before each read.
     */
    public int role;
    private WebView webView;
    private JavaScriptInterface javaScriptInterface;
    /**
     * Holds one reply frame, as a JS array string, per block, in the order the replies arrive.
     */
    private ArrayList<String> eeValues;
    /**
     * Block whose reply is awaited, -1 while no EEPROM read runs.
     */
    private int eeBlock = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        findViewById(R.id.remoteBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = findViewById(R.id.remoteWebView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        javaScriptInterface = new JavaScriptInterface(this, webView);
        webView.addJavascriptInterface(javaScriptInterface, "android");
        webView.loadUrl(UITools.getRequestParams(REMOTE_PAGE_PATH).getUri());
    }

    /**
     * Asks the device of the current role for one EEPROM block; restart begins a new read and
     * drops values collected before. The reply arrives in onInstructionEntityEvent.
     */
    public void readEEPROMValue(boolean restart, int block) {
        // The first read of the page's lifetime starts a list even when restart is false.
        if (restart || eeValues == null) {
            eeValues = new ArrayList<>();
        }
        eeBlock = block;
        // For example, block 3 gives address 48, sent as 00 30, and the size 16 is sent as 00 10.
        int address = block * EE_BLOCK_SIZE;
        byte[] content = {(byte) role, (byte) (EE_BLOCK_SIZE >> 8), (byte) EE_BLOCK_SIZE,
                (byte) (address >> 8), (byte) address};
        BluetoothService.sendData(new InstructionEntity(BluetoothConstants.CMD_READ_EEPROM, content).getBuffer());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
        String frame = toJsArray(instructionEntity.getBuffer());
        // Only EEPROM replies that arrive while a read runs are collected. Other frames, and
        // EEPROM replies when eeBlock is -1, go straight to the page.
        if (instructionEntity.getCommandCode() == BluetoothConstants.CMD_READ_EEPROM && eeBlock >= 0) {
            eeValues.add(frame);
            if (eeBlock + 1 < EE_BLOCK_COUNT) {
                // The next block is requested only after a reply arrives, so one request is
                // outstanding at a time. Each reply counts as the answer for eeBlock.
                readEEPROMValue(false, eeBlock + 1);
            } else {
                // This is reset before the hand-over, so EEPROM replies that come later reach the
                // page.
                eeBlock = -1;
                // Any role other than 1 is handed over as the right ear.
                if (role == 1) {
                    javaScriptInterface.setLeftDeviceEEValue(eeValues);
                } else {
                    javaScriptInterface.setRightDeviceEEValue(eeValues);
                }
            }
        } else {
            // A frame AA FF reaches the page as readData([170,255]).
            webView.evaluateJavascript("javascript:readData(" + frame + ")", null);
        }
    }

    private static String toJsArray(byte[] data) {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            // The mask gives unsigned values: (byte) 0xAA is -86 in Java and becomes 170.
            builder.append(data[i] & 0xFF);
        }
        return builder.append(']').toString();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity finishes tearing down.
        webView.destroy();
        super.onDestroy();
    }
}
