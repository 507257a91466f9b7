/*
 * Shows and edits the settings of the meter picked by Config.flagItem in the shared Config.meters
 * list: icon, name, serial, firmware version, LED switch, random-schedule summary and factory
 * reset. Each change is sent as a byte frame through Config.sendMsg with WRITE_BLE_DATA, mostly
 * passing this activity's handler. Replies come back as handler messages that update both the
 * shared meter entry and the views. The view fields are looked up in initViews and must be set
 * before initEvents and inits use them. inits also stores the handler in Config.settingHandler.
 */
package com.belrifen.meter.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.utils.StaticUtil;
import com.belrifen.meter.view.CustomDialog;
import com.belrifen.meter.view.CustomToast;
import com.belrifen.meter.view.toggleButton.ToggleButton;
import com.belrifen.meterplug.R;

import java.io.UnsupportedEncodingException;

@SuppressLint({"HandlerLeak", "NewApi"})
public class DeviceSettingsActivity extends BaseActivity {
    private static final String TAG = "SettingActivity";
    private int GetBurglarTime;
    // Rebuilt for every dialog (reset, update, rename), so it only refers to the most recent one.
    private CustomDialog.Builder builder;
    private TextView currentTv;
    // Name sent by SetName and held until the SETSUCCEEDNAME reply copies it into the meter entry.
    private String deviceName;
    private ImageView iconIv;
    private RelativeLayout iconRl;
    // Set by the BLE_CTRL_RESET reply and read by message 2 to decide whether the disconnect toast
    // is shown.
    private boolean isReset;
    private ToggleButton ledTb;
    private RelativeLayout nameRl;
    private TextView nameTv;
    private TextView newversionTv;
    private ToggleButton nfcTb;
    private RelativeLayout randomRl;
    private TextView randomTv;
    private Button resetBt;
    private TextView serialTv;
    private ImageView titleLeftIv;
    private TextView titleNameTv;
    private ImageView titleRightIv;
    private TextView updateTv;
    private TextView versionTv;

    @Override
    protected void getLayout() {
        setContentView(R.layout.activity_device_setting);
    }

    @Override
    protected void initViews() {
        this.titleLeftIv = (ImageView) findViewById(R.id.title_left);
        this.titleRightIv = (ImageView) findViewById(R.id.title_right);
        this.titleNameTv = (TextView) findViewById(R.id.title_name);
        this.iconIv = (ImageView) findViewById(R.id.activity_setting_icon);
        this.iconRl = (RelativeLayout) findViewById(R.id.activity_setting_icon_rl);
        this.nameTv = (TextView) findViewById(R.id.activity_setting_name);
        this.nameRl = (RelativeLayout) findViewById(R.id.activity_setting_name_rl);
        this.serialTv = (TextView) findViewById(R.id.activity_setting_serial);
        this.versionTv = (TextView) findViewById(R.id.activity_setting_version_tv);
        this.newversionTv = (TextView) findViewById(R.id.activity_setting_newversion);
        this.updateTv = (TextView) findViewById(R.id.activity_setting_update);
        this.currentTv = (TextView) findViewById(R.id.activity_setting_current);
        this.ledTb = (ToggleButton) findViewById(R.id.activity_setting_led_switch);
        this.randomTv = (TextView) findViewById(R.id.activity_setting_random);
        this.randomRl = (RelativeLayout) findViewById(R.id.activity_setting_random_rl);
        this.resetBt = (Button) findViewById(R.id.activity_setting_reset);
    }

    @Override
    protected void initEvents() {
        this.titleLeftIv.setOnClickListener(this);
        this.iconRl.setOnClickListener(this);
        this.nameRl.setOnClickListener(this);
        this.titleLeftIv.setOnClickListener(this);
        this.updateTv.setOnClickListener(this);
        this.randomRl.setOnClickListener(this);
        this.resetBt.setOnClickListener(this);
        this.ledTb.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                // The stored flag is inverted on each toggle event and the on argument is not
                // read. The new value goes out through data() as type 1 with status 1 or 0.
                Config.meters.get(Config.flagItem).isLed = !Config.meters.get(Config.flagItem).isLed;
                DeviceSettingsActivity.this.data(1, Config.meters.get(Config.flagItem).isLed ? 1 : 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The data intent is read only on RESULT_OK, so a cancelled choice leaves the icon
        // unchanged.
        if (resultCode == RESULT_OK) {
            // requestCode is not checked, so any RESULT_OK result that carries a resName extra
            // changes the icon of the selected meter.
            Config.meters.get(Config.flagItem).iconName = data.getStringExtra("resName");
            int resId = StaticUtil.getIdByName(this, "drawable", Config.meters.get(Config.flagItem).iconName);
            this.iconIv.setImageResource(resId);
        }
    }

    @Override
    protected void inits() {
        this.titleNameTv.setText(R.string.device_settings);
        this.titleLeftIv.setImageResource(R.drawable.title_back_select);
        // Invisible, not gone, so the view keeps its place in the layout.
        this.titleRightIv.setVisibility(View.INVISIBLE);
        // The icon is kept as a drawable name and resolved to a resource id at display time.
        int resId = StaticUtil.getIdByName(this, "drawable", Config.meters.get(Config.flagItem).iconName);
        this.iconIv.setImageResource(resId);
        this.nameTv.setText(Config.meters.get(Config.flagItem).name);
        this.serialTv.setText(Config.meters.get(Config.flagItem).sn);
        this.versionTv.setText(Config.meters.get(Config.flagItem).ver);
        if (Config.meters.get(Config.flagItem).isLed) {
            this.ledTb.setToggleOn();
        } else {
            this.ledTb.setToggleOff();
        }
        GetSn();
        // Publishes this activity's handler in the shared Config field.
        Config.settingHandler = this.handler;
        // When a newer version is known, only the current-version label is hidden and the method
        // returns early. Otherwise the update link and new-version label are hidden, so the update
        // dialog can only be opened when isNewVer is set.
        if (Config.meters.get(Config.flagItem).isNewVer) {
            this.newversionTv.setText(Config.meters.get(Config.flagItem).newVer);
            this.currentTv.setVisibility(View.INVISIBLE);
            return;
        }
        this.updateTv.setVisibility(View.INVISIBLE);
        this.newversionTv.setVisibility(View.INVISIBLE);
    }

    private void GetSn() {
        // The serial is requested only once per meter. The CMD_GET_SN reply sets isSn.
        if (!Config.meters.get(Config.flagItem).isSn) {
            byte[] data = new byte[9];
            data[0] = 15;
            data[1] = 5;
            data[2] = 17;
            data[6] = 18;
            data[7] = -1;
            data[8] = -1;
            // Unlike the other frames, this one is sent with a null handler.
            Config.sendMsg(null, Config.WRITE_BLE_DATA, Config.flagItem, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The burglar query is re-sent 500 ms after every resume. A BLE_GET_BURGLAR reply cancels it
        // if it is still pending.
        this.GetBurglarTime = 0;
        this.handler.postDelayed(this.getBurglar, 500L);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_setting_icon_rl:
                Intent intent = new Intent();
                intent.setClass(this, ChooseIconActivity.class);
                // Request code 1001; onActivityResult handles the result without comparing it.
                startActivityForResult(intent, 1001);
                StaticUtil.enterAnimation(this);
                return;
            case R.id.activity_setting_name_rl:
                eventName();
                return;
            case R.id.activity_setting_random_rl:
                startActivity(RandomGeneratorActivity.class);
                return;
            case R.id.activity_setting_reset:
                eventReset();
                return;
            case R.id.activity_setting_update:
                eventUpdate();
                return;
            case R.id.title_left:
                defaultFinish();
                return;
            default:
                return;
        }
    }

    private void eventReset() {
        this.builder = new CustomDialog.Builder(this);
        this.builder.setMessage(R.string.restoreconfirm);
        this.builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                byte[] data = new byte[10];
                data[0] = 15;
                data[1] = 6;
                data[2] = 15;
                // Evaluates to (15 + 1 + 0) & 255 = 16. This matches data()'s checksum rule for a
                // frame whose bytes 3 to 6 are all zero: 1 + 15 = 16.
                data[7] = (byte) (((data[2] + 1) + 0) & 255);
                data[8] = -1;
                data[9] = -1;
                Config.sendMsg(DeviceSettingsActivity.this.handler, Config.WRITE_BLE_DATA, Config.flagItem, data);
                // If no BLE_CTRL_RESET reply has set isReset within 2000 ms, message 2 shows the
                // disconnect toast.
                DeviceSettingsActivity.this.handler.sendEmptyMessageDelayed(2, 2000L);
            }
        });
        this.builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        this.builder.create().show();
    }

    // Builds a 10-byte control frame with the setting type in byte 4, the new status in byte 5 and
    // a checksum in byte 7, and sends it with this handler.
    private void data(int type, int status) {
        byte[] data = new byte[10];
        data[0] = 15;
        data[1] = 6;
        data[2] = 15;
        data[4] = (byte) type;
        data[5] = (byte) status;
        data[6] = 1;
        data[8] = -1;
        data[9] = -1;
        // The checksum starts at 1 and adds bytes 2 to 6. For type 1, status 1: 1 + 15 + 0 + 1 + 1
        // + 1 = 19, so byte 7 becomes 19. Masking with 255 keeps the low 8 bits, so negative bytes
        // and overflow past 255 wrap.
        int checksum = 1;
        for (int i = 2; i < 7; i++) {
            checksum += data[i];
        }
        data[7] = (byte) (checksum & 255);
        Config.sendMsg(this.handler, Config.WRITE_BLE_DATA, Config.flagItem, data);
    }

    // The 27-byte frame is sent as a 20-byte chunk (bytes 0 to 19) followed by a 7-byte chunk
    // (bytes 20 to 26). The sleep keeps the two sends 50 ms apart. The name is stored only when
    // the SETSUCCEEDNAME reply arrives.
    private void SetName(String name) {
        this.deviceName = name;
        byte[] cmd = new byte[27];
        cmd[0] = 15;
        cmd[1] = 23;
        cmd[2] = 2;
        cmd[25] = -1;
        cmd[26] = -1;
        // getBytes uses the platform default charset, which is UTF-8 on Android. At most 20 bytes
        // are copied into cmd[4] to cmd[23], and longer names are cut at 20 bytes. Shorter names
        // leave the remaining slots as zero padding.
        byte[] sname = name.getBytes();
        for (int i = 0; i < sname.length && i <= 19; i++) {
            cmd[i + 4] = sname[i];
        }
        int checksum = 1;
        // Same rule as data(): 1 plus bytes 2 to 23, masked to one byte. cmd[3] is always zero
        // here, so it adds nothing.
        for (int i = 2; i < 24; i++) {
            checksum += cmd[i];
        }
        cmd[24] = (byte) (checksum & 255);
        byte[] value = new byte[20];
        System.arraycopy(cmd, 0, value, 0, 20);
        Config.sendMsg(this.handler, Config.WRITE_BLE_DATA, Config.flagItem, value);
        try {
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] value2 = new byte[7];
        System.arraycopy(cmd, 20, value2, 0, 7);
        Config.sendMsg(this.handler, Config.WRITE_BLE_DATA, Config.flagItem, value2);
    }

    private void eventUpdate() {
        this.builder = new CustomDialog.Builder(this);
        this.builder.setMessage(R.string.setting_hint3);
        this.builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DeviceSettingsActivity.this.startActivity(FirmwareUpdateActivity.class);
            }
        });
        this.builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        this.builder.create().show();
    }

    // Created on the thread that constructs the activity and bound to that thread's looper. Its
    // messages are therefore handled there and can touch the views directly.
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted by eventReset 2000 ms after the reset frame. It shows a toast only when
                // no reset reply has arrived by then.
                case 2:
                    if (!DeviceSettingsActivity.this.isReset) {
                        CustomToast.makeText(DeviceSettingsActivity.this, DeviceSettingsActivity.this.getResources().getString(R.string.disconnect_msg));
                        return;
                    }
                    return;
                // A successful reset clears the meter's isName flag and shows the restore
                // confirmation.
                case Config.BLE_CTRL_RESET:
                    DeviceSettingsActivity.this.isReset = true;
                    Config.meters.get(Config.flagItem).isName = false;
                    CustomToast.makeText(DeviceSettingsActivity.this, DeviceSettingsActivity.this.getResources().getString(R.string.setting_hint6));
                    return;
                case Config.BLE_SET_NAME:
                    // Shows whatever name the meter entry holds when the message arrives.
                    DeviceSettingsActivity.this.nameTv.setText(Config.meters.get(Config.flagItem).name);
                    return;
                case Config.BLE_GET_BURGLAR:
                    // Cancels the delayed query from onResume if it has not yet run, so the frame
                    // is not sent again after a reply.
                    DeviceSettingsActivity.this.handler.removeCallbacks(DeviceSettingsActivity.this.getBurglar);
                    DeviceSettingsActivity.this.analyBurglar(msg.getData().getByteArray("DATA"));
                    if (Config.meters.get(Config.flagItem).isBurglar) {
                        // startTime and endTime pairs print as two-digit fields. For example,
                        // start {8, 30} and end {17, 5} give "08:30-17:05".
                        DeviceSettingsActivity.this.randomTv.setText(String.format("%02d:%02d-%02d:%02d", Config.meters.get(Config.flagItem).startTime[0], Config.meters.get(Config.flagItem).startTime[1], Config.meters.get(Config.flagItem).endTime[0], Config.meters.get(Config.flagItem).endTime[1]));
                        return;
                    } else {
                        DeviceSettingsActivity.this.randomTv.setText(DeviceSettingsActivity.this.getResources().getText(R.string.not_open));
                        return;
                    }
                default:
                    return;
                case Config.CMD_GET_SN:
                    // Marks the serial as fetched, so GetSn sends no more requests for this meter.
                    Config.meters.get(Config.flagItem).isSn = true;
                    DeviceSettingsActivity.this.serialTv.setText(Config.meters.get(Config.flagItem).sn);
                    return;
                case Config.SETSUCCEEDNAME:
                    // The name is committed only here, after the meter confirms it, and the meter
                    // list is then persisted with Config.writeList.
                    Config.meters.get(Config.flagItem).name = DeviceSettingsActivity.this.deviceName;
                    Config.writeList();
                    return;
            }
        }
    };
    // Posted from onResume and removed in the BLE_GET_BURGLAR case. It sends the query frame when
    // it runs.
    Runnable getBurglar = new Runnable() {
        @Override
        public void run() {
            DeviceSettingsActivity.this.getBurglar();
        }
    };

    private void getBurglar() {
        // A 9-byte query frame, sent with this handler so its BLE_GET_BURGLAR reply can update
        // randomTv.
        byte[] data = new byte[9];
        data[0] = 15;
        data[1] = 5;
        data[2] = 22;
        data[6] = 23;
        data[7] = -1;
        data[8] = -1;
        Config.sendMsg(this.handler, Config.WRITE_BLE_DATA, Config.flagItem, data);
    }

    private void analyBurglar(byte[] data) {
        // Reads a reply of at least 10 bytes: byte 4 non-zero means the schedule is on, byte 5 is
        // the weekday value, bytes 6 and 7 fill startTime, and bytes 8 and 9 fill endTime. A
        // shorter array throws ArrayIndexOutOfBoundsException.
        Config.meters.get(Config.flagItem).isBurglar = data[4] != 0;
        Config.meters.get(Config.flagItem).weekday = data[5];
        Config.meters.get(Config.flagItem).startTime[0] = data[6];
        Config.meters.get(Config.flagItem).startTime[1] = data[7];
        Config.meters.get(Config.flagItem).endTime[0] = data[8];
        Config.meters.get(Config.flagItem).endTime[1] = data[9];
    }

    private void eventName() {
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        final EditText nameEt = (EditText) view.findViewById(R.id.dialog_edit_text_name);
        this.builder = new CustomDialog.Builder(this);
        this.builder.setContentView(view);
        this.builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Sends the name only. The label and stored name change later, through the reply
                // messages.
                DeviceSettingsActivity.this.SetName(nameEt.getText().toString());
            }
        });
        this.builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        this.builder.create().show();
        // The current name is filled in after the dialog is shown, with the cursor placed at its
        // end. The watcher is added afterwards, so this initial text is not length-checked.
        nameEt.setText(Config.meters.get(Config.flagItem).name);
        nameEt.setSelection(Config.meters.get(Config.flagItem).name.length());
        // Caps the name at 18 UTF-8 bytes, which fits within the 20 name bytes of SetName's frame.
        // When an edit goes over the cap, the span from one character before the selection start
        // to the selection end is deleted. The text is then set again and the cursor is restored.
        // Setting the text runs this watcher once more on the shortened text.
        nameEt.addTextChangedListener(new TextWatcher() {
            private int editEnd;
            private int editStart;
            private CharSequence temp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                this.temp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                this.editStart = nameEt.getSelectionStart();
                this.editEnd = nameEt.getSelectionEnd();
                try {
                    if (this.temp.toString().getBytes("UTF-8").length > 18) {
                        s.delete(this.editStart - 1, this.editEnd);
                        int tempSelection = this.editStart;
                        nameEt.setText(s);
                        nameEt.setSelection(tempSelection);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
