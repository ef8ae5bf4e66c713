/*
 * Runs a two-shot accident photo capture: it opens a camera preview through CameraTools, shows a
 * car outline with hint text for the front shot, and reacts to each capture message from mHandler.
 * After the first shot it switches to the back-shot hint; after the second it adds the filled
 * InsurancePhotoInfo to the saved list and opens the photo list screen. isFristPic alternates
 * between the two shots, while isSingleCar comes from the launching intent and chooses the single-
 * or multi-car outline and type label. The hint text blinks through a runnable that reschedules
 * itself on its own handler.
 */
package cw.cex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.ui.util.CameraTools;
import cw.cex.ui.util.FileTools;
import cw.cex.ui.util.SerializableTools;
import cw.cex.ui.util.TimeTool;

/**
 * 拍照主界面
 */
public class InsurancePhotographActivity extends Activity implements
        View.OnClickListener {
    // SurfaceView
    private SurfaceView surfaceView;
    // 拍摄按钮
    private ImageView btnTakePicture;
    // 显示单车或多车车身轮廓
    private ImageView miv;
    // 日志标签
    private final static String TAG = "cameraTools";

    // 照片类型 全局变量 字符串
    private static String PHOTO_TYPE_SINGL = "";
    /**
     * Both type labels are static and stay empty until onCreate loads them from string resources,
     * so a capture message must not arrive before onCreate.
     */
    private static String PHOTO_TYPE_DOUBLE = "";

    // 记录是否是首次拍照
    private boolean isFristPic = true;

    // 记录是否是单车拍照
    private boolean isSingleCar = true;

    /**
     * Counts blink steps for dialog_runnable; resetting it to 0 and posting the runnable restarts
     * the blinking.
     */
    private int scintillation = 0;
    // 右下角提示文字
    private TextView mtv1, mtv2;
    private InsurancePhotoInfo info;
    private ImageView imgClose;
    // 序列化保存的照片信息列表
    private InsurancePhotoInfoList mInfoList;

    // 闪烁提醒
    private Runnable dialog_runnable = new Runnable() {
        @Override
        public void run() {
            // Trace: runs 1, 3, 5 and 7 show the text and wait 750 ms, while runs 2, 4 and 6 hide
            // it for 250 ms; the run after 7 does nothing, so blinking always ends with the text
            // visible.
            if (scintillation < 7) {
                scintillation++;
                if (scintillation % 2 == 0) {
                    hiddenTextView(true);
                    // Removing pending copies before posting keeps at most one blink chain queued,
                    // even when a tap restarts it.
                    mScintillationHandler.removeCallbacks(dialog_runnable);
                    // 文字闪烁，闪烁间隔时间
                    mScintillationHandler.postDelayed(dialog_runnable, 250);
                } else {
                    hiddenTextView(false);
                    mScintillationHandler.removeCallbacks(dialog_runnable);
                    mScintillationHandler.postDelayed(dialog_runnable, 750);
                }
            }
        }
    };
    private Handler mScintillationHandler = new Handler();
    String SerializablePath = "";
    /**
     * Built during field setup on the main thread, so CameraTools' messages are handled on the UI
     * thread, where the views may be changed.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.i(TAG, "收到拍照完成消息" + isFristPic);
            if (msg.what == CameraTools.CAMERAMESSAGE) {
                String path = (String) msg.obj;
                // Keeps only the name between the last '/' and the last '.', e.g.
                // "/a/photo/0312101530.jpg" gives "0312101530", which is then read with the
                // "MMddhhmmss" pattern.
                String filename = analyzePath(path);

                // 获取时间
                String time = TimeTool.transformDateModel("MMddhhmmss",
                        DATE_NAME_DEMOL, filename);
                // This runs for both shots, so the second shot's time overwrites the first.
                info.setTime(time);

                System.gc();
                // 判断当前是否是拍照第一张，单车第一张
                if (isFristPic && isSingleCar) {
                    info.setFristPhotoPath(path);

                    String blackHint = getResources().getString(
                            R.string.insurance_single_back_black);
                    String whiteHint = getResources().getString(
                            R.string.insurance_single_back_white);
                    mtv1.setText(Html.fromHtml(blackHint));
                    mtv2.setText(Html.fromHtml(whiteHint));
                    miv.setImageResource(R.drawable.one_car_accident_back);
                    isFristPic = false;
                }

                // 判断当前是否是拍摄第二张，单车
                else if (!isFristPic && isSingleCar) {
                    info.setSecondPhotoPath(path);

                    // 设置拍摄类型------单车
                    info.setPhototype(PHOTO_TYPE_SINGL);

                    // Reset before saving so the flag is back to its first-shot state.
                    isFristPic = true;

                    mInfoList.getList().add(info);

                    // The whole list, old entries included, is written back to the same file each
                    // time.
                    SerializableTools.outputData(SerializablePath, mInfoList);

                    // 拍照返回至查看照片界面
                    // 单车第二张
                    Intent it = new Intent(InsurancePhotographActivity.this,
                            InsurancePhotoListActivity.class);
                    startActivity(it);
                    // Finishing here means info is never reused for another pair.
                    InsurancePhotographActivity.this.finish();
                }

                // 多车第一张
                else if (isFristPic && !isSingleCar) {
                    info.setFristPhotoPath(path);

                    String blackHint = getResources().getString(
                            R.string.insurance_single_back_black);
                    String whiteHint = getResources().getString(
                            R.string.insurance_single_back_white);
                    mtv1.setText(Html.fromHtml(blackHint));
                    mtv2.setText(Html.fromHtml(whiteHint));
                    miv.setImageResource(R.drawable.multi_car_accident_back);
                    isFristPic = false;
                }
                // 多车第二张
                else if (!isFristPic && !isSingleCar) {
                    info.setSecondPhotoPath(path);
                    // 设置拍摄类型------多车
                    info.setPhototype(PHOTO_TYPE_DOUBLE);
                    isFristPic = true;

                    mInfoList.getList().add(info);

                    SerializableTools.outputData(SerializablePath, mInfoList);

                    // 拍照返回至查看照片界面
                    // 多车第二张
                    Intent it = new Intent(InsurancePhotographActivity.this,
                            InsurancePhotoListActivity.class);
                    startActivity(it);
                    InsurancePhotographActivity.this.finish();

                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.insurance_photograph);
        // DATE_NAME_DEMOL is declared further down but must be loaded here, before any capture
        // message is parsed.
        DATE_NAME_DEMOL = getResources().getString(R.string.DATE_NAME_DEMOL);
        PHOTO_TYPE_SINGL = getResources().getString(R.string.single_car_photo);
        PHOTO_TYPE_DOUBLE = getResources().getString(R.string.mulit_car_photo);
        info = new InsurancePhotoInfo();
        Bundle data = this.getIntent().getExtras();
        // The launching intent must carry extras; if the key is missing, getBoolean returns false
        // and the multi-car flow is used.
        isSingleCar = data.getBoolean("isSingleCar");
        mtv1 = (TextView) findViewById(R.id.car_txt);
        mtv2 = (TextView) findViewById(R.id.car_txt2);
        miv = (ImageView) findViewById(R.id.car);
        String blackHint = getResources().getString(
                R.string.insurance_single_front_black);
        String whiteHint = getResources().getString(
                R.string.insurance_single_front_white);
        mtv1.setText(Html.fromHtml(blackHint));
        mtv2.setText(Html.fromHtml(whiteHint));
        // Single-car mode keeps the outline set in the layout.
        if (!isSingleCar) {
            miv.setImageResource(R.drawable.multi_car_accident_front);
        }

        surfaceView = (SurfaceView) findViewById(R.id.camera_preview);

        // 打开相机，开启预览，监听拍照事件，传进来一个拍照的Handler
        CameraTools.createCameraInstance(surfaceView, mHandler, this);

        btnTakePicture = (ImageView) findViewById(R.id.button_capture);

        btnTakePicture.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap restarts the blink sequence, which begins 2 s later.
                scintillation = 0;
                mScintillationHandler.removeCallbacks(dialog_runnable);
                mScintillationHandler.postDelayed(dialog_runnable, 2000);

                Log.i(TAG, "is continue = " + isFristPic);
                CameraTools.takePic(isFristPic);
            }
        });
        // Resolves to <device data path>/photo/serializable.ser for the current device number.
        SerializablePath = CEXContext.getGlobalConfig().getDeviceDataPath(
                CEXContext.getCurrentCexNumber())
                + "/"
                + "photo"
                + "/"
                + "serializable.ser";
        Object obj = SerializableTools.inputData(SerializablePath);
        // A null read, such as when nothing was saved yet, starts a new empty list.
        if (obj != null) {
            mInfoList = (InsurancePhotoInfoList) obj;
        } else {
            mInfoList = new InsurancePhotoInfoList();

        }
        imgClose = (ImageView) findViewById(R.id.btn_insurance_capture_close);
        imgClose.setOnClickListener(this);

        // The first blink sequence starts 500 ms after the screen is created.
        mScintillationHandler.postDelayed(dialog_runnable, 500);
    }

    private static String DATE_NAME_DEMOL = "";

    private String analyzePath(String path) {
        // The path must contain a '.' after its last '/'; otherwise the end index falls before the
        // start and substring throws.
        int prefixIndex = path.lastIndexOf("/");
        int lastIndex = path.lastIndexOf(".");
        return path.substring(prefixIndex + 1, lastIndex);

    }

    public void onClick(View v) {
        int id = v.getId();
        //关闭
        if (id == R.id.btn_insurance_capture_close) {
            finish();
        }
    }

    private void hiddenTextView(boolean hide) {
        if (hide)
        {
            // GONE hides the hints and also removes them from the layout for the hidden phase.
            mtv1.setVisibility(View.GONE);
            mtv2.setVisibility(View.GONE);
        }
        else
        {
            mtv1.setVisibility(View.VISIBLE);
            mtv2.setVisibility(View.VISIBLE);
        }
    }

    protected void onDestroy() {
        // Drops any queued blink so the runnable no longer touches the text views after the
        // activity is destroyed.
        mScintillationHandler.removeCallbacks(dialog_runnable);
        System.gc();
        super.onDestroy();

    };

    /**
     * Deletes the whole photo folder, including serializable.ser, so the saved photo list is lost
     * along with the images.
     */
    public static void ClearCache() {
        String path = CEXContext.getGlobalConfig().getDeviceDataPath(
                CEXContext.getCurrentCexNumber())
                + "/"
                + "photo";
        FileTools.delFolder(path);
    }

}
