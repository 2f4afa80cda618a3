/*
 * Pushes a course timetable file from the phone to a connected wearable through the HiWear wear
 * engine. A file arrives either as a byte extra in the launching intent or through the document
 * picker, and prepare then picks the first connected bonded device, checkInstall confirms the peer
 * app is on it, and sendData sets up the peer and registers a message receiver. A ping answered
 * with 202, or a "waiting" text from the watch, runs RealSend, which splits the file into twenty
 * week files with Util.dealCourse and sends them one by one, then a date message. The fields
 * connectedDevice, p2pClient, sendFile, waiting and index carry state between these asynchronous
 * callbacks.
 */
package com.course.gthelper;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.auth.AuthCallback;
import com.huawei.wearengine.auth.AuthClient;
import com.huawei.wearengine.auth.Permission;
import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.device.DeviceClient;
import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.P2pClient;
import com.huawei.wearengine.p2p.Receiver;
import com.huawei.wearengine.p2p.SendCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MainActivity extends AppCompatActivity {
    /**
     * Content URI picked by the user; sendData reads it only when sendFile is null.
     */
    Uri fileUri;
    P2pClient p2pClient;
    Receiver receiver;
    /**
     * Start date returned by Util.dealCourse, later sent by finishSend as a "date:" message.
     */
    String startDate;
    /**
     * Set true once the receiver is registered; RealSend runs only while it is true and clears it
     * after starting the first part, so a later ping or "waiting" message does not restart a
     * transfer that has begun.
     */
    boolean waiting = false;
    /**
     * Staged copy of the timetable, always named temp.cos; null means sendData must first copy it
     * from fileUri.
     */
    File sendFile = null;
    ProgressBar bar;
    /**
     * Number of parts whose send progress reached 100; it picks the next part file and moves the
     * progress bar.
     */
    private int index;

    /**
     * Base64 text that sendData decodes as UTF-8 and passes to the P2P client as the peer app's
     * fingerprint.
     */
    private static final String fingerPrint = "Y29tLmV4YW1wbGUuY291cnNlX0JPbmgrTlo3WWM0QTVzcU15WDFxLytKckEwZnRJUnE4bDhJMXBPdTNFYUFLeXZsVVJiNkNFd3NCdFozazdZaSs3NUpJb2w0MmNxbHo4YlliYklFMWZkMD0=";

    /**
     * Set by prepare to the first bonded device that reports itself connected; null blocks
     * sendData.
     */
    Device connectedDevice = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Intent it = getIntent();
        if (it != null) {
            // A "data" extra skips the picker: the bytes are written straight to temp.cos, and
            // because sendFile is then non-null, sendData does not touch fileUri.
            byte[] data = it.getByteArrayExtra("data");
            if (data != null) {
                sendFile = new File(getExternalFilesDir("temp"), "temp.cos");
                try {
                    FileOutputStream outputStream = new FileOutputStream(sendFile);
                    outputStream.write(data);
                    outputStream.flush();
                    outputStream.close();
                    prepare();
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }

        // Clearing sendFile makes sendData copy the newly picked file instead of reusing a staged
        // one; request code 0 is the one onActivityResult accepts.
        findViewById(R.id.send).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            sendFile = null;
            startActivityForResult(intent, 0);
        });

        findViewById(R.id.getPermission).setOnClickListener(v -> getPermission());

        // Send is enabled only when the DEVICE_MANAGER check succeeds with true; a failed check is
        // handled as no permission, and the permission button is always set opposite to Send.
        HiWear.getAuthClient(this).checkPermission(Permission.DEVICE_MANAGER).addOnSuccessListener(has -> {
            System.out.println("Check Permission:" + has);
            findViewById(R.id.send).setEnabled(has);
            findViewById(R.id.getPermission).setEnabled(!has);
            ((Button)findViewById(R.id.getPermission)).setText(has?"权限已获取":"获取权限");
        }).addOnFailureListener(e -> {
            System.out.println("Do not has permission");
            findViewById(R.id.getPermission).setEnabled(true);
            findViewById(R.id.send).setEnabled(false);
            ((Button)findViewById(R.id.getPermission)).setText("获取权限");
        });
        // The privacy dialog appears until the user confirms once, which stores "read" in private
        // preferences; cancel closes the activity, and the dialog is not cancelable, so it can
        // only be closed by its own buttons.
        SharedPreferences sp = getSharedPreferences("storage",MODE_PRIVATE);
        boolean isRead = sp.getBoolean("read",false);
        if (!isRead) {
            try {
                Dialog dialog = new Dialog(this);
                View view = View.inflate(this, R.layout.privacy_popup, null);
                ((TextView) view.findViewById(R.id.content)).setText(getString(R.string.privacy));
                view.findViewById(R.id.cancle).setOnClickListener(v -> finish());
                view.findViewById(R.id.confirm).setOnClickListener(v -> {
                    sp.edit().putBoolean("read",true).apply();
                    dialog.dismiss();
                });
                dialog.setContentView(view);
                dialog.setCancelable(false);
                WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // The dialog takes half the screen height, for example 1200 px on a 2400 px tall
                // display.
                attributes.height = dm.heightPixels/2;
                dialog.getWindow().setAttributes(attributes);
                dialog.show();
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's request 0 with RESULT_OK and a returned intent starts device lookup.
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            fileUri = data.getData();
            prepare();
        }
    }

    /**
     * Stages the file if needed, points the P2P client at the peer app, and registers a receiver;
     * the transfer itself starts later from Ping or from a "waiting" message, not from this
     * method.
     */
    private void sendData() {
        try {
            if (connectedDevice == null) return;
            System.out.println("Start for send");
            try{
                // The picked content is copied in 8 KB chunks to temp.cos so RealSend and
                // Util.dealCourse can work on a plain File.
                if (sendFile == null) {
                    System.out.println(fileUri.getPath());
                    InputStream inputStream = getContentResolver().openInputStream(fileUri);
                    if (inputStream==null) return;
                    System.out.println("in:"+inputStream.available());
                    sendFile = new File(getExternalFilesDir("temp"),"temp.cos");

                    FileOutputStream outputStream = new FileOutputStream(sendFile);
                    byte[] data = new byte[8192];
                    int n;
                    while ((n = inputStream.read(data)) != -1) outputStream.write(data, 0, n);
                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();
                    System.out.println("sendFile prepare:"+sendFile.length());
                }

                // Package name and fingerprint must be set before registerReceiver and send so the
                // messages reach the watch app.
                p2pClient.setPeerPkgName("com.example.course");
                p2pClient.setPeerFingerPrint(new String(Base64.decode(fingerPrint,Base64.DEFAULT),
                        StandardCharsets.UTF_8));
                System.out.println("Finish prepare");
            }catch (Exception e){
                System.out.println(e.toString());
                return;
            }

            // A data message whose text is exactly "waiting" starts RealSend; every other message
            // is only logged.
            receiver = message -> {
                if (message.getType() == 1) { // 数据消息
                    byte[] data = message.getData();
                    String str = new String(data,StandardCharsets.UTF_8);
                    System.out.println("get Msg:"+str);
                    if (str.equals("waiting")) {
                        RealSend();
                    }
                } else if (message.getType() == 2) { // 文件消息
                    System.out.println("get File");
                }
            };
            // When the device is no longer connected nothing is registered and no transfer starts;
            // on success waiting is set before Ping so RealSend's guard lets the first trigger
            // through.
            if (connectedDevice.isConnected()) {
                //开启监听
                p2pClient.registerReceiver(connectedDevice, receiver).addOnFailureListener(e -> {
                    System.out.println("register Fail:"+e.toString());
                }).addOnSuccessListener(v -> {
                    System.out.println("register Success");
                    waiting = true;
                    Ping();
                });
            }

        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Sends a ping to the device; a 202 reply means the link is ready and calls RealSend, the
     * second of the two ways a transfer starts.
     */
    private void Ping() {
        p2pClient.ping(connectedDevice, responseCode -> {
            System.out.println("ping:" + responseCode);
            if (responseCode == 202) { //发送文件请求应答消息的响应码为207 发送Ping消息的响应码为202
                //准备阶段完成，准备向设备发送数据
                RealSend();
            }
        }).addOnSuccessListener(v -> System.out.println("Success send ping")).addOnFailureListener(
                e -> System.out.println("Fail send ping")
        );
    }
    /**
     * Synchronized because both the ping callback and the receiver can call it; together with the
     * waiting flag this lets only one of them begin the transfer.
     */
    private synchronized void RealSend() {
        if (!waiting) return;
        try {
            System.out.println("sending...");
            String fileName = sendFile.getName();
            // Compares the text after the last dot, so "temp.cos" gives "cos" and passes.
            if (!fileName.substring(fileName.lastIndexOf(".") + 1).equals("cos")) {
                Toast.makeText(this,"请选择一课表导出的原始数据cos文件",Toast.LENGTH_SHORT).show();
                return;
            }
            bar = findViewById(R.id.progress);
            // A max of 40 splits the bar into 20 steps for processing, reached right after
            // dealCourse, and one step for each of the 20 parts.
            bar.setMax(40);
            bar.setProgress(0,true);
            // Null means the file could not be parsed; finalDone deletes any part files already
            // written.
            startDate = Util.dealCourse(sendFile,this);
            if (startDate == null) {
                runOnUiThread(() -> Toast.makeText(this,"文件异常",Toast.LENGTH_SHORT).show());
                finalDone();
                return;
            }
            bar.setProgress(20,true);
            index = 0;
            // Sends part 0; the remaining parts are chained from onSendProgress, so only one part
            // is in transit at a time.
            sendPart(0);
            waiting = false;
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Sends the file data/cos<count> as one message; the next part is started from its progress
     * callback, and a disconnected device or any send failure ends the transfer through finalDone.
     */
    void sendPart(int count) {
        System.out.println("sending:"+count);
        if (!connectedDevice.isConnected()) {
            runOnUiThread(() -> Toast.makeText(this,"设备断开",Toast.LENGTH_SHORT).show());
            finalDone();
            return;
        }
        try {
            Message.Builder builder = new Message.Builder();
            builder.setPayload(new File(getExternalFilesDir("data"),"cos"+count));
            Message message = builder.build();
            p2pClient.send(connectedDevice, message, new SendCallback() {
                @Override
                public void onSendResult(int resultCode) {
                    System.out.println(index+":sendResult:"+resultCode);
                    // Result codes above 1990000000 are handled as failure: the part files are
                    // removed and the user is told to keep the watch on the transfer page.
                    if (resultCode > 1990000000) {
                        finalDone();
                        runOnUiThread(() -> Toast.makeText(MainActivity.this,"发送失败，请保持设备位于传输页",Toast.LENGTH_SHORT).show());
                    }
                }

                @Override
                public void onSendProgress(long progress) {
                    System.out.println(progress);
                    // Progress of 100 marks the part as done: after the third part (index 2) the
                    // bar shows 23, index becomes 3 and cos3 goes next.
                    if (progress >= 100) {
                        bar.setProgress(20+index+1,true);
                        index++;
                        // Index reaching 20 means cos0 to cos19 have all been sent.
                        if (index == 20) {
                            //所有课程发送完毕 发送一个开始时间过去
                            finishSend();
                        }else sendPart(index);
                    }

                }
            }).addOnSuccessListener(v -> {
                System.out.println("sendSuccess:"+index);
            }).addOnFailureListener(e -> {
                System.out.println(e.toString());
                runOnUiThread(() -> Toast.makeText(this,"发送失败",Toast.LENGTH_SHORT).show());
                finalDone();
            });

        } catch (Exception e) {
            System.out.println(e.toString());
            runOnUiThread(() -> Toast.makeText(this,"发送失败",Toast.LENGTH_SHORT).show());
            finalDone();
        }
    }

    //发送开始日期
    void finishSend() {
        // The payload is the text "date:" followed by startDate; only result code 207 is shown as
        // completion and then cleans up the part files.
        System.out.println("all send done");
        Message.Builder builder = new Message.Builder();
        builder.setPayload(("date:"+startDate).getBytes());
        Message message = builder.build();
        p2pClient.send(connectedDevice, message, new SendCallback() {
            @Override
            public void onSendResult(int resultCode) {
                if (resultCode == 207) {
                    System.out.println("startDate send success");
                    runOnUiThread(()->Toast.makeText(MainActivity.this,"传输完成",Toast.LENGTH_SHORT).show());
                    finalDone();
                }
            }

            @Override
            public void onSendProgress(long progress) {

            }
        }).addOnFailureListener(e -> {
            System.out.println(e.toString());
            Toast.makeText(this,"发送失败",Toast.LENGTH_SHORT).show();
            finalDone();
        });
    }
    /**
     * Ends a transfer, successful or not, by deleting the twenty week files through Util.clear.
     */
    private void finalDone() {
        System.out.println("end");
        Util.clear(this);
    }

    /**
     * Asks the device client for bonded devices and keeps the first connected one, then runs
     * checkInstall; with no connected device nothing further happens.
     */
    private void prepare() {
        DeviceClient deviceClient = HiWear.getDeviceClient(this);
        System.out.println("success getDeviceClient");
        deviceClient.hasAvailableDevices().addOnSuccessListener(available -> {
            deviceClient.getBondedDevices().addOnSuccessListener(devices -> {
                System.out.println("success get BondedDevices");
                if (!devices.isEmpty()) {
                    for (Device dev : devices) {
                        System.out.println(dev.getUuid());
                        if (dev.isConnected()) {
                            connectedDevice = dev;
                            checkInstall();
                            break;
                        }
                    }
                }
            }).addOnFailureListener(e -> System.out.println("get Devices fail"));
        }).addOnFailureListener(e -> {
            System.out.println(e.toString());
            Toast.makeText(this,"无可用设备",Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Asks the user for DEVICE_MANAGER; a non-empty granted array enables Send, while an empty
     * one, a cancel or a failed request resets the buttons to the no-permission state.
     */
    private void getPermission() {
        System.out.println("checking permission");
        AuthClient authClient = HiWear.getAuthClient(this);
        AuthCallback authCallback = new AuthCallback() {
            @Override
            public void onOk(Permission[] permissions) {
                if (permissions.length != 0) {
                    findViewById(R.id.getPermission).setEnabled(false);
                    findViewById(R.id.send).setEnabled(true);
                    ((Button)findViewById(R.id.getPermission)).setText("权限已获取");
                } else {
                    findViewById(R.id.getPermission).setEnabled(true);
                    findViewById(R.id.send).setEnabled(false);
                    ((Button)findViewById(R.id.getPermission)).setText("获取权限");
                }
            }

            @Override
            public void onCancel() {
                System.out.println("reject");
                findViewById(R.id.getPermission).setEnabled(true);
                findViewById(R.id.send).setEnabled(false);
                ((Button)findViewById(R.id.getPermission)).setText("获取权限");
            }
        };
        System.out.println("want to get the permission");
        authClient.requestPermission(authCallback, Permission.DEVICE_MANAGER).addOnFailureListener(e -> {
            findViewById(R.id.getPermission).setEnabled(true);
            findViewById(R.id.send).setEnabled(false);
            ((Button)findViewById(R.id.getPermission)).setText("获取权限");
        });
    }

    /**
     * Creates p2pClient here, so sendData, Ping, sendPart and finishSend depend on this method
     * having run; sendData follows only when the peer app is installed on the device.
     */
    private void checkInstall() {
        System.out.println("checking install");
        System.out.println("connected:"+connectedDevice.isConnected());
        if (connectedDevice.isConnected()) {
            try {
                p2pClient = HiWear.getP2pClient(this);
                p2pClient.isAppInstalled(connectedDevice, "com.example.course").addOnSuccessListener(installed -> {
                    System.out.println("Check install:" + installed);
                    if (installed) {
                        sendData();
                    }
                }).addOnFailureListener(e -> System.out.println("Check fail"));
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        } else {
            System.out.println("Device not connected");
        }
    }

    /**
     * Unregisters the receiver when the activity stops; success and failure are both ignored.
     */
    @Override
    protected void onStop() {
        super.onStop();
        HiWear.getP2pClient(this).unregisterReceiver(receiver).addOnSuccessListener(aVoid -> {
        }).addOnFailureListener(e -> {
        });
    }
}
