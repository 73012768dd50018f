/*
 * Opens a gallery picker for images or for one video, uploads the chosen media and hands the
 * server's answer back to whoever started this screen. init reads the caller's number, type and
 * selectType extras and builds two dialogs and a handler. onCreate then opens the picker, and its
 * result arrives in onActivityResult. Uploads run on a shared thread pool and reach the screen
 * through numbered handler messages. Message 200 ends the screen through setData, which either
 * returns an intent result or calls a script in the entry activity's web view.
 */
package com.nornevan.chengmainews.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.ValueCallback;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.style.PictureCropParameterStyle;
import com.luck.picture.lib.style.PictureParameterStyle;
import com.nornevan.chengmainews.R;
import com.nornevan.chengmainews.util.GlideEngine;
import com.nornevan.chengmainews.util.StatusBarFontUtil;
import com.nornevan.chengmainews.util.ThreadManager;
import com.nornevan.chengmainews.util.UploadUtils;
import com.nornevan.chengmainews.util.VideoUtils;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 多图选择
 **/
public class PictureSelectActivity extends FragmentActivity  {
    /**
     * Filled by getWhiteStyle from the app's colours and drawables.
     */
    private PictureParameterStyle mPictureParameterStyle;
    private PictureCropParameterStyle mCropParameterStyle;
    /**
     * Largest number of images the picker allows, read from the "number" extra with 9 as default;
     * the video picker ignores it and allows one item.
     */
    private int number=9;
    /**
     * Caller's mode from the "type" extra, default 0. Types 0 and 1 call different page scripts
     * with the result. Types 2 and 3 return the first uploaded path as an activity result, and
     * type 3 also hides the picker's bottom crop controls.
     */
    private int type=0;
    /**
     * From the "selectType" extra, default 1. With 1, or with type 2 or 3, the picker shows
     * images; any other value with type 0 or 1 picks a video, for example selectType 2 with type
     * 0.
     */
    private int selectType=1;
    /**
     * Created by handler message 401 and cancelled when ffmpeg finishes, cancels or fails; it
     * stays null until 401 is handled, hence the null checks.
     */
    private ProgressDialog progressDialog;
    /**
     * Non-cancellable upload notice: shown by message 202 and after compression, its text extended
     * by 400, and dismissed by 200 and 201.
     */
    private AlertDialog dialog=null;
    /**
     * Non-cancellable retry notice; its button reopens the picker with the same media choice as
     * onCreate.
     */
    private AlertDialog failDialog=null;
    /**
     * Created in init on the main thread, so handleMessage runs there even when pool threads post
     * to it.
     */
    private Handler handler=null;
    //是否所有图片上传均成功
    private  Boolean allUploaded=true;
    /**
     * The launching intent, kept so setData can return it carrying the imgPath extra.
     */
    private Intent intent=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar=getActionBar();
        if(actionBar!=null){
            actionBar.hide();
        }
        StatusBarFontUtil.setStatusBarMode(this, true, R.color.background);
        init();

        // The styles are filled before the picker opens.
        getWhiteStyle();
        // Same media choice as the retry button and message 405. Example: type 3 with selectType 0
        // gives images with hidden crop controls, and type 1 with selectType 2 gives video.
        if(selectType==1||type==2||type==3){
            if(type==3){
                initPictureSelector(PictureMimeType.ofImage(),true);
            }else {
                initPictureSelector(PictureMimeType.ofImage(),false);
            }
        }else {
            initPictureSelector(PictureMimeType.ofVideo(),false);
        }
    }
    //初始化
    private void init(){
        // Extras are read first, because the dialogs' button and every handler case depend on type
        // and selectType.
        intent = this.getIntent();
        number=intent.getIntExtra("number",9);
        type=intent.getIntExtra("type",0);
        selectType=intent.getIntExtra("selectType",1);
        dialog=new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("提示:")
                .setMessage("上传中...")
                .create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        failDialog=new AlertDialog.Builder(this)
             .setCancelable(false)
             .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     failDialog.dismiss();
                     // Reopens the picker after a failed upload or video processing, so the user
                     // can choose again without leaving; the new pick returns to onActivityResult
                     // as before.
                     if(selectType==1||type==2||type==3){
                         if(type==3){
                             initPictureSelector(PictureMimeType.ofImage(),true);
                         }else {
                             initPictureSelector(PictureMimeType.ofImage(),false);
                         }
                     }else {
                         initPictureSelector(PictureMimeType.ofVideo(),false);
                     }
                 }
             })
             .setTitle("提示:")
             .setMessage("上传失败,请重试")
             .create();
        failDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Message codes: 202 shows the upload notice, 400 adds a progress count, 200 delivers the
        // result and closes the screen, 201 hides the notice, 300 shows the retry notice, 401
        // opens the video progress dialog and 405 reopens the picker.
        handler=new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what){
                    case 200:
                        // For images this is the JSON built after the upload loop; for a video it
                        // is the server's reply unchanged.
                        String s = msg.obj.toString();
                        Log.e("sss",s);
                        setData(s,selectType);
                        dialog.dismiss();
                        finish();
                        break;
                    // Each failure path in this class posts 201 and then 300, so the upload notice
                    // hides before the retry notice appears.
                    case 201:
                        //上传失败
                        dialog.dismiss();

                        break;
                    case 300:
                        failDialog.setMessage("上传失败,请重试");
                        failDialog.show();
                        break;
                    case 202:
                        dialog.show();

                        break;
                    case 400:
                        // The text is rebuilt from the base wording each time, so counts don't
                        // pile up; for example, after the second of five images it ends in 2/5.
                        dialog.setMessage("上传中..."+msg.obj.toString());
                        break;
                    case 401:
                        //显示进度条
                        progressDialog= VideoUtils.openProgressDialog(PictureSelectActivity.this);
                        break;
                    case 405:
                        // Reached from a cancelled ffmpeg run, which reopens the picker without
                        // showing the retry notice.
                        if(selectType==1||type==2||type==3){
                            if(type==3){
                                initPictureSelector(PictureMimeType.ofImage(),true);
                            }else {
                                initPictureSelector(PictureMimeType.ofImage(),false);
                            }
                        }else {
                            initPictureSelector(PictureMimeType.ofVideo(),false);
                        }
                        break;
                }
            }
        };

    }
    /*
       视频处理
     */
    public void compressVideo(String videoPath){
        Log.e("hyy",videoPath);
        // Posts 401 for the progress dialog and makes sure the output folder exists. It then
        // transcodes videoPath into the fixed output file, which onFinish uploads and deletes.
        handler.sendEmptyMessage(401);
        File file = new File("/storage/emulated/0/1/");
        if(!file.exists()){
            // mkdir creates only the last folder level, so the parent must already exist.
            file.mkdir();
        }
        // The command is split on single spaces before videoPath takes the input's place, so a space
        // in videoPath stays in one argument. -y overwrites the fixed output file, so only one
        // compression can use it at a time, and the picker allows one video.
        String command="ffmpeg -y -i input -b 2097k -r 30 -vcodec libx264 -preset superfast " +
                "/storage/emulated/0/1/result.mp4";
        // Splitting gives ffmpeg, -y, -i, input and so on, so index 3 is the input placeholder.
        String[] commandArgs = command.split(" ");
        commandArgs[3]=videoPath;
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(commandArgs)
                .subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onFinish() {
                        // The progress dialog is null if message 401 hasn't been handled yet.
                        if(progressDialog!=null){
                            progressDialog.cancel();
                        }
                        dialog.show();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                String url="https://upload.example:9001/activities/videoUpload";
                                String imgPath="/storage/emulated/0/1/result.mp4";
                                File file = new File("/storage/emulated/0/1/result.mp4");
                                // Only this upload passes the handler to the upload helper; image
                                // uploads pass null.
                                String result = UploadUtils.uploadFile(url,imgPath, file, handler);
                                // The output is deleted before the reply is checked, so a later
                                // retry transcodes again from the source video.
                                deleteFiles("/storage/emulated/0/1/result.mp4");
                                // A null or empty reply counts as failure; any other reply goes to
                                // 200 unchanged.
                                if(result!=null&&!result.isEmpty()){
                                    Message message = Message.obtain();
                                    message.what=200;
                                    message.obj=result;
                                    handler.sendMessage(message);
                                }else {
                                    handler.sendEmptyMessage(201);
                                    handler.sendEmptyMessage(300);
                                }

                            }
                        };
                        // The upload blocks, so it runs on the shared pool.
                        ThreadManager.THREAD_POOL_EXECUTOR.execute(runnable);
                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {
                        if(progressDialog!=null){
                            // The progress value goes straight to the dialog, and the message is
                            // set again on each call.
                            progressDialog.setProgress(progress);
                            progressDialog.setMessage("正在处理视频...");
                        }
                    }

                    @Override
                    public void onCancel() {
                        if(progressDialog!=null){
                            progressDialog.cancel();

                        }
                        handler.sendEmptyMessage(405);
                    }
                    @Override
                    public void onError(String message) {
                        Log.e("hyy",message);
                        if(progressDialog!=null){
                            progressDialog.cancel();
                        }
                        // A processing error shows the retry notice with its own wording; its
                        // button reopens the picker.
                        failDialog.setMessage("处理失败，请重试");
                        failDialog.show();
                    }
                });
    }
    // 删除文件
    public void deleteFiles(String path) {
       // Deletes only a regular file; a missing path or a directory is left as is, and the log
       // line is written either way.
       File file= new File(path);
       if(file.isFile()&&file.exists()){
           file.delete();
       }
        Log.e("hyy",path+"----------------------删除");
    }

    // 模糊
    public String[] getBoxblur(String path){
        // Builds an argument list without running it: box blur 5:1 on path, written to the same
        // fixed output file that compressVideo uploads and deletes.
        final RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(path);
        cmdList.append("-vf");
        cmdList.append("boxblur=5:1");
        cmdList.append("-preset");
        cmdList.append("superfast");
        cmdList.append("/storage/emulated/0/1/result.mp4");
        return  cmdList.build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CHOOSE_REQUEST matches forResult in initPictureSelector. A cancel or any other result
        // closes this screen.
        if(resultCode==RESULT_OK&&requestCode==PictureConfig.CHOOSE_REQUEST) {
            // Items come back in the order they were picked.
            List<LocalMedia> images = PictureSelector.obtainMultipleResult(data);
            // arr collects one server path per uploaded image in pick order; object wraps it for
            // message 200.
            JSONArray arr = new JSONArray();
            JSONObject object=new JSONObject();

            // The whole list is processed on the pool because each upload blocks until the server
            // replies.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < images.size(); i++) {
                        // The Android Q copy path comes first; the plain path is used when it is
                        // null or empty.
                        String url=images.get(i).getAndroidQToPath();
                        if (url==null||url.isEmpty()){
                            url=images.get(i).getPath();
                        }
                        // The picker's mime type tells a video of any suffix. The video starts its
                        // compression and upload, which later post 200 with the raw server reply.
                        if(PictureMimeType.isHasVideo(images.get(i).getMimeType())){
                            // Media info is only logged.
                            String mediaInfo = RxFFmpegInvoke.getInstance().getMediaInfo(url);
                            Log.e("hyy",mediaInfo);
                            compressVideo(url);

                        }else {
                            // The upload notice is requested before each image.
                            handler.sendEmptyMessage(202);
                            try {
                                String compressPath = images.get(i).getCompressPath();//压缩路径
                                //裁剪
                                String cutPath = images.get(i).getCutPath();
                                Log.i("ttt", "压缩::"+images.get(i).getCompressPath());
                                Log.i("ttt", "原图::"+images.get(i).getPath());
                                Log.i("ttt", "裁剪::"+images.get(i).getCutPath());

                                // Path choice: the cut path if present, else the original; a
                                // compress path overrides both. Example: cut a_cut.jpg and
                                // compress a_c.jpg uploads a_c.jpg, and with neither the original
                                // url is used.
                                String imgPath = "";
                                if (cutPath != null && !cutPath.isEmpty()) {
                                    imgPath = cutPath;
                                } else if (url != null && !url.equals("")) {
                                    imgPath = url;
                                }
                                if (compressPath != null && !compressPath.equals("")) {
                                    imgPath = compressPath;

                                }
                                File file = new File(imgPath);

                                String uploadUrl="https://upload.example:9001/activities/fileUpload";
                                String result = UploadUtils.uploadFile(uploadUrl,imgPath, file, null);
                                // The first null reply ends the loop; images already uploaded are
                                // not sent back, because allUploaded stays false.
                                if (result == null) {
                                    handler.sendEmptyMessage(201);
                                    handler.sendEmptyMessage(300);
                                    allUploaded=false;
                                    break;
                                } else {
                                    Message message = Message.obtain();
                                    message.what=400;
                                    // Counts from 1; the third of four images gives 3/4.
                                    message.obj=(i+1)+"/"+images.size();
                                    handler.sendMessage(message);
                                    // The reply must be a JSON object with a data array, and its
                                    // first element is kept. A reply that isn't, such as an empty
                                    // string, throws and takes the catch path like a null reply.
                                    JSONObject reply = new JSONObject(result);
                                    String info = reply.getJSONArray("data").getString(0);
                                    arr.put(info);
                                    allUploaded=true;

                                }
                            } catch (Exception e) {
                                // Any exception, parsing included, counts as an upload failure and
                                // ends the loop.
                                e.printStackTrace();
                                handler.sendEmptyMessage(201);
                                handler.sendEmptyMessage(300);
                                allUploaded=false;
                                break;

                            }

                         }



                       }




                    // Only image mode sends 200 here, with {"status":true,"data":[...]}. In video
                    // mode this test is false, so the compression callback sends the only 200.
                    // After a failure, nothing is sent.
                    if((selectType==1||type==2||type==3)&&allUploaded){
                        try {
                            object.put("status",true);
                            object.put("data",arr);
                            Message message = Message.obtain();
                            message.what=200;
                            message.obj=object.toString();
                            handler.sendMessage(message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        ThreadManager.THREAD_POOL_EXECUTOR.execute(runnable);
        }else {
            finish();
        }
    }
    /**
     * selectType is passed to the page script unchanged. Any type other than 0 to 3
     * delivers nothing.
     */
    private void setData(String result, int selectType){
        // Types 2 and 3 return the first data entry as the imgPath extra with result code 200; for
        // example {"status":true,"data":["p1","p2"]} returns p1.
        if(type==2||type==3){
                //获取图片的结果
                try {
                    String s = new JSONObject(result).getJSONArray("data").get(0).toString();
                    intent.putExtra("imgPath",s);
                    setResult(200,intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // finish also runs when parsing fails, so a reply without data closes the screen
                // without setting a result.
                finish();
        }else {
            // Types 0 and 1 need the entry activity's static context and its web view; if either
            // is null, nothing is delivered.
            if(MyPandoraEntryActivity.context!=null&&MyPandoraEntryActivity.context.web!=null)
                if(type==0){
                    // Example: type 0, result {"status":true,"data":["p"]} and selectType 1 run
                    // getImgs({"status":true,"data":["p"]},1). The callback only logs.
                    MyPandoraEntryActivity.context.web.evaluateJavascript("getImgs("+toScriptValue(result)+","+selectType+")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("hyy", "getImgs----------------------------");
                        }
                    });
                }else if(type==1){
                    MyPandoraEntryActivity.context.web.evaluateJavascript("WZImgBoxs("+toScriptValue(result)+","+selectType+")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("hyy", "WZImgBoxs----------------------------");
                        }
                    });
                }
        }
    }

    /**
     * Turns the reply into a script literal. A JSON object, array, number or boolean is written
     * back as JSON text, and a JSON string is quoted again. Text the tokenizer rejects, such as an
     * unclosed {, is quoted whole.
     */
    private static String toScriptValue(String result) {
        try {
            Object value = new JSONTokener(result).nextValue();
            if (value instanceof String) {
                return JSONObject.quote((String) value);
            }
            return String.valueOf(value);
        } catch (JSONException e) {
            return JSONObject.quote(result);
        }
    }

    /**
     * 白色主题
     */
    private void getWhiteStyle() {
        // White status and title bars, orange arrow and folder-dot drawables and black title text;
        // numbered check badges are off.
        mPictureParameterStyle = new PictureParameterStyle();
        mPictureParameterStyle.isChangeStatusBarFontColor = true;
        mPictureParameterStyle.isOpenCompletedNumStyle = false;
        mPictureParameterStyle.isOpenCheckNumStyle = false;
        mPictureParameterStyle.pictureStatusBarColor = Color.parseColor("#FFFFFF");
        mPictureParameterStyle.pictureTitleBarBackgroundColor = Color.parseColor("#FFFFFF");
        mPictureParameterStyle.pictureTitleUpResId = R.drawable.ic_orange_arrow_up;
        mPictureParameterStyle.pictureTitleDownResId = R.drawable.ic_orange_arrow_down;
        mPictureParameterStyle.pictureFolderCheckedDotStyle = R.drawable.picture_orange_oval;
        mPictureParameterStyle.pictureLeftBackIcon = R.drawable.ic_back_arrow;
        mPictureParameterStyle.pictureTitleTextColor = ContextCompat.getColor(this, R.color.app_color_black);
        mPictureParameterStyle.pictureCancelTextColor = ContextCompat.getColor(this, R.color.app_color_black);
        mPictureParameterStyle.pictureCheckedStyle = R.drawable.picture_checkbox_selector;
        mPictureParameterStyle.pictureBottomBgColor = ContextCompat.getColor(this, R.color.picture_color_fa);
        mPictureParameterStyle.pictureCheckNumBgStyle = R.drawable.picture_num_oval;
        mPictureParameterStyle.picturePreviewTextColor = ContextCompat.getColor(this,
                R.color.picture_color_fa632d);
        mPictureParameterStyle.pictureUnPreviewTextColor = ContextCompat.getColor(this, R.color.picture_color_9b);
        mPictureParameterStyle.pictureCompleteTextColor = ContextCompat.getColor(this,
                R.color.picture_color_fa632d);
        mPictureParameterStyle.pictureUnCompleteTextColor = ContextCompat.getColor(this, R.color.picture_color_9b);
        mPictureParameterStyle.picturePreviewBottomBgColor = ContextCompat.getColor(this,
                R.color.picture_color_white);
        mPictureParameterStyle.pictureOriginalControlStyle = R.drawable.picture_original_checkbox;
        mPictureParameterStyle.pictureOriginalFontColor = ContextCompat.getColor(this, R.color.app_color_53575e);
        mPictureParameterStyle.pictureExternalPreviewDeleteStyle = R.drawable.picture_icon_black_delete;
        mPictureParameterStyle.pictureExternalPreviewGonePreviewDelete = true;

        // Three app colours plus the picture style's status-bar font flag, so the crop screen
        // follows the same status-bar setting.
        mCropParameterStyle = new PictureCropParameterStyle(
                ContextCompat.getColor(this, R.color.app_color_white),
                ContextCompat.getColor(this, R.color.app_color_white),
                ContextCompat.getColor(this, R.color.app_color_black),
                mPictureParameterStyle.isChangeStatusBarFontColor);
    }

    /**
     * number caps the selection of images, and at least one item is required. One video is picked,
     * as compressVideo has one output file. Videos must run 2 to 60 seconds. isCrop only hides the
     * crop controls, because cropping is always enabled.
     */
    public void initPictureSelector(int pictureMimeType,boolean isCrop) {
        // Compression and cropping are switched on here, which fill the compress and cut paths
        // that onActivityResult prefers. There is no camera and no GIFs, the grid has four columns
        // and the screen is portrait. Example: a number extra of 3 caps images at 3.
        PictureSelector.create(PictureSelectActivity.this)
                .openGallery(pictureMimeType)
                .theme(R.style.picture_white_style)
                .isWeChatStyle(false)
                .isCamera(false)
                .maxSelectNum(pictureMimeType==PictureMimeType.ofVideo()?1:number)
                .minSelectNum(1)
                .imageSpanCount(4)
                .videoMaxSecond(60)
                .videoMinSecond(2)
                .loadImageEngine(GlideEngine.createGlideEngine())
                .previewImage(true)
                .isGif(false)
                .enableCrop(true)
                .freeStyleCropEnabled(true)
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .isOriginalImageControl(false)
                .compress(true)
                .cutOutQuality(50)
                .scaleEnabled(true)
                .circleDimmedLayer(false)
                .hideBottomControls(isCrop)
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }


}
