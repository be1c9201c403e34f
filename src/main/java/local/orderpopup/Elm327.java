/*
 * Runs a foreground service that connects to an ELM327 OBD-II adapter over a Bluetooth RFCOMM
 * socket or a Wi-Fi TCP socket, and turns vehicle speed into distance since connection. The static
 * settings dialog is opened from a button that attach adds to the activity's scrolling layout. It
 * saves connection choices to the "elm327" preferences and starts the service. The worker thread
 * started by onStartCommand reads those preferences, sets up the adapter, polls speed every two
 * seconds, and writes distance_km and status back. The volatile running flag is shared by the
 * worker and close/onDestroy, and clearing it ends both the poll loop and any pending command
 * wait.
 */
package local.orderpopup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Читает пробег по скорости через общий протокол OBD-II/ELM327. */
public final class Elm327 extends Service {
    /**
     * Only one of bt or transport is set per session, depending on the mode; close shuts whichever
     * is non-null.
     */
    private BluetoothSocket bt;
    private Closeable transport;
    private Thread worker;
    /**
     * This flag is read by the worker thread and cleared from the main thread in onDestroy, so it
     * must stay volatile for the loops in poll and command to see the change.
     */
    private volatile boolean running;

    public static void settings(Activity a) {
        SharedPreferences p = a.getSharedPreferences("elm327", Context.MODE_PRIVATE);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 16, 24, 16);
        TextView note = new TextView(a); note.setText("Укажите марку, модель и год автомобиля для проверки: адаптер может не поддерживать чтение общего пробега.\nПробег ELM327 ниже — расстояние с момента подключения по скорости автомобиля, не показания одометра. Пробег Яндекса показывается отдельно.");box.addView(note);
        EditText car = new EditText(a);car.setHint("Марка, модель, год");car.setText(p.getString("car", ""));box.addView(car);
        RadioGroup mode = new RadioGroup(a);
        RadioButton bluetooth = new RadioButton(a);bluetooth.setId(1001);bluetooth.setText("Bluetooth");
        RadioButton wifi = new RadioButton(a);wifi.setId(1002);wifi.setText("Wi-Fi");
        mode.addView(bluetooth);mode.addView(wifi);
        // Radio ids 1001 and 1002 stand for Bluetooth and Wi-Fi, and the click handler uses the
        // same ids to map the choice back to "bluetooth" or "wifi".
        mode.check(p.getString("mode", "bluetooth").equals("wifi") ? 1002 : 1001);
        box.addView(mode);
        EditText host = new EditText(a);host.setHint("IP Wi-Fi адаптера");host.setText(p.getString("host", "192.168.0.10"));box.addView(host);
        EditText port = new EditText(a);port.setHint("Порт Wi-Fi адаптера");port.setInputType(InputType.TYPE_CLASS_NUMBER);port.setText(String.valueOf(p.getInt("port", 35000)));box.addView(port);
        TextView state = new TextView(a);state.setText("Bluetooth: сначала выполните сопряжение с адаптером в настройках телефона. Wi-Fi: подключитесь к сети адаптера и укажите IP и порт из его инструкции.\n" + p.getString("status", "Не подключён"));box.addView(state);
        ScrollView scroll = new ScrollView(a);scroll.addView(box);final AlertDialog d = new AlertDialog.Builder(a).setTitle("ELM327 · пробег").setView(scroll).setPositiveButton("Подключить", null).setNegativeButton("Закрыть", null).setNeutralButton("Отключить", (x,y)->a.stopService(new Intent(a, Elm327.class))).create();
        // The positive button is wired after show, replacing the null listener, so that a failed
        // port check leaves the dialog open instead of dismissing it.
        d.setOnShowListener(dd->d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // A non-numeric port and an out-of-range port such as 0 or 70000 both reach the same
            // catch, which marks the field and stops before anything is saved.
            int portNumber; try { portNumber=Integer.parseInt(port.getText().toString()); if(portNumber<1||portNumber>65535)throw new Exception(); } catch(Exception e){ port.setError("Порт от 1 до 65535"); return; }
            p.edit().putString("car",car.getText().toString()).putString("host",host.getText().toString().trim()).putInt("port",portNumber).putString("mode", mode.getCheckedRadioButtonId()==1002 ? "wifi" : "bluetooth").apply();
            if(mode.getCheckedRadioButtonId()==1002){ start(a,d); return; }
            // On API 31 and above, the click returns after requesting permission with request code
            // 327, so the user must press the button again once it is granted.
            if(Build.VERSION.SDK_INT>=31&&a.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){a.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},327);Toast.makeText(a,"Разрешите Bluetooth и нажмите «Подключить» ещё раз",Toast.LENGTH_LONG).show();return;}
            // A missing or disabled adapter and an empty bonded list all fall into the catch and
            // show the same toast; choosing a device saves its address before start, so poll can
            // read it.
            try{BluetoothAdapter ad=BluetoothAdapter.getDefaultAdapter();if(ad==null||!ad.isEnabled())throw new Exception();final List<BluetoothDevice> found=new ArrayList<>(ad.getBondedDevices());if(found.isEmpty())throw new Exception();String[] names=new String[found.size()];for(int i=0;i<names.length;i++)names[i]=found.get(i).getName()+" · "+found.get(i).getAddress();PrideVisual.showBuilder(new AlertDialog.Builder(a).setTitle("Выберите ELM327").setItems(names,(x,n)->{p.edit().putString("address",found.get(n).getAddress()).apply();start(a,d);}));}catch(Exception e){Toast.makeText(a,"Включите Bluetooth и выполните сопряжение с ELM327",Toast.LENGTH_LONG).show();}
        }));
        d.show();PrideVisual.dialog(d);PrideVisual.refresh(a);styleDarkBars(box);
        for(int i:new int[]{android.app.AlertDialog.BUTTON_POSITIVE,android.app.AlertDialog.BUTTON_NEGATIVE,android.app.AlertDialog.BUTTON_NEUTRAL}){android.widget.Button b=d.getButton(i);b.setTextColor(i==android.app.AlertDialog.BUTTON_POSITIVE?-15262676:-1577225);b.setAllCaps(false);}
    }
    /**
     * Recursively walks the view tree, recolouring every TextView, which includes EditText and
     * RadioButton as subclasses, and also setting hint colour on EditText.
     */
    private static void styleDarkBars(View v){if(v instanceof TextView){((TextView)v).setTextColor(-1577225);((TextView)v).setTextSize(14f);if(v instanceof EditText)((EditText)v).setHintTextColor(-4864295);}if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)styleDarkBars(((ViewGroup)v).getChildAt(i));}
    static void start(Activity a, AlertDialog d){a.startForegroundService(new Intent(a, Elm327.class));d.dismiss();}

    @Override public IBinder onBind(Intent i){return null;}
    /**
     * A second start while the worker is alive returns at once, so only one poll thread and one
     * connection exist at a time; the notification id 327 keeps the service in the foreground.
     */
    @Override public int onStartCommand(Intent intent,int flags,int id){if(running)return START_NOT_STICKY;NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);nm.createNotificationChannel(new NotificationChannel("elm327","Пробег ELM327",NotificationManager.IMPORTANCE_LOW));Notification.Builder b=new Notification.Builder(this,"elm327").setContentTitle("ELM327").setContentText("Пробег с момента подключения").setSmallIcon(getApplicationInfo().icon).setOngoing(true);startForeground(327,b.build());running=true;worker=new Thread(this::poll,"Pride-ELM327");worker.start();return START_NOT_STICKY;}

    /**
     * The settings dialog shows the saved status string the next time it opens.
     */
    private void status(String s,boolean connected){getSharedPreferences("elm327",MODE_PRIVATE).edit().putString("status",s).putBoolean("connected",connected).putLong("updated",System.currentTimeMillis()).apply();}
    /** Отправляет команду и читает ответ до приглашения «>». */
    private String command(InputStream in,OutputStream out,String c)throws Exception{while(in.available()>0)in.read();out.write((c+"\r").getBytes("US-ASCII"));out.flush();long stop=SystemClock.elapsedRealtime()+4000;StringBuilder r=new StringBuilder();while(running&&SystemClock.elapsedRealtime()<stop){if(in.available()>0){int n=in.read();if(n<0)throw new IOException();if(n=='>')return r.toString().toUpperCase(Locale.US);r.append((char)n);if(r.length()>8192)throw new IOException();}else Thread.sleep(20);}throw new IOException("ELM timeout");}
    /**
     * Finds the first mode-01 PID-0D reply and reads its single hex byte, so "41 0D 3C" gives 60
     * km/h; a reply without that pattern returns -1.
     */
    static int speed(String r){Matcher m=Pattern.compile("41\\s*0D\\s*([0-9A-F]{2})").matcher(r.toUpperCase(Locale.US));return m.find()?Integer.parseInt(m.group(1),16):-1;}
    /**
     * After ATI is verified and the setup commands have run, distance is reset to 0. Each reading
     * adds the trapezoid between the last two speeds: 60 then 80 km/h over 2000 ms adds
     * 70*2000/3600000 ≈ 0.039 km. Gaps over 6000 ms are not counted. A missed reading clears last,
     * so the next good one only restarts timing. Three misses in a row end the session. Any
     * exception ends with the fallback status, and finally always closes and stops the service.
     */
    private void poll(){try{SharedPreferences p=getSharedPreferences("elm327",MODE_PRIVATE);status("Подключаюсь…",false);InputStream in;OutputStream out;if(p.getString("mode","bluetooth").equals("wifi")){Socket s=new Socket();transport=s;s.connect(new InetSocketAddress(p.getString("host","192.168.0.10"),p.getInt("port",35000)),6000);s.setSoTimeout(4000);in=s.getInputStream();out=s.getOutputStream();}else{BluetoothDevice d=BluetoothAdapter.getDefaultAdapter().getRemoteDevice(p.getString("address",""));bt=d.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));bt.connect();in=bt.getInputStream();out=bt.getOutputStream();}String v=command(in,out,"ATI");if(!v.contains("ELM")&&!v.contains("STN"))throw new IOException("Не распознан ELM327");for(String c:new String[]{"ATE0","ATL0","ATS1","ATH0","ATSP0"})command(in,out,c);p.edit().putFloat("distance_km",0f).putLong("started",System.currentTimeMillis()).apply();double total=0;long last=0;int lastSpeed=-1,missed=0;while(running){int v2=speed(command(in,out,"010D"));long now=SystemClock.elapsedRealtime();if(v2<0){if(++missed>=3)throw new IOException("Нет данных скорости");last=0;lastSpeed=-1;}else{if(last>0){long dt=now-last;if(dt<=6000)total+=(lastSpeed+v2)*.5*dt/3600000.0;}p.edit().putFloat("distance_km",(float)total).apply();status("Подключён · "+v2+" км/ч",true);missed=0;last=now;lastSpeed=v2;}Thread.sleep(2000);}}catch(Exception e){status("Нет связи с ELM327 · используется пробег Яндекса",false);}finally{close();stopSelf();}}
    /**
     * Clearing running first makes the poll loop and any command wait stop even if closing a
     * socket throws.
     */
    private void close(){running=false;try{if(transport!=null)transport.close();}catch(Exception ignored){}try{if(bt!=null)bt.close();}catch(Exception ignored){}}
    @Override public void onDestroy(){close();if(worker!=null)worker.interrupt();status("Не подключён · используется пробег Яндекса",false);stopForeground(true);super.onDestroy();}

    /** Добавляет кнопку настроек ELM327 в первый LinearLayout внутри ScrollView. */
    public static void attach(Activity a){View root=a.findViewById(android.R.id.content);if(root==null||root.findViewWithTag("elm_settings")!=null)return;LinearLayout content=findBody(root);if(content==null)return;Button b=new Button(a);b.setTag("elm_settings");b.setText("ELM327 · пробег автомобиля");b.setAllCaps(false);content.addView(b,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));b.setOnClickListener(v->settings(a));}
    /**
     * Depth-first search returns the first ScrollView whose first child is a LinearLayout,
     * checking a view before descending into its children.
     */
    private static LinearLayout findBody(View v){if(v instanceof ScrollView&&((ScrollView)v).getChildCount()>0&&((ScrollView)v).getChildAt(0) instanceof LinearLayout)return(LinearLayout)((ScrollView)v).getChildAt(0);if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++){LinearLayout r=findBody(((ViewGroup)v).getChildAt(i));if(r!=null)return r;}return null;}
}
