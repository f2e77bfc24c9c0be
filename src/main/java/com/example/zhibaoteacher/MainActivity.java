/*
 * Runs the teacher app's main screen: a bottom bar switches between a home fragment and a mine
 * fragment inside R.id.content, and a release button opens a full-screen publish menu. onCreate
 * reads the stored consent flag and class id, then fires two asynchronous requests: the class-info
 * reply fills hadDream and DreamID and only then builds the publish menu through initV, while the
 * version reply may offer an APK download. The consent popup is inflated in onCreate but shown on
 * the first window focus, since a PopupWindow needs an attached window. Fragment switching in
 * every handler follows one pattern: hide mCurrentFragment, show or add the target, record it in
 * mCurrentFragment, and commit.
 */
package com.example.zhibaoteacher;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.example.zhibaoteacher.activity.AppApplication;
import com.example.zhibaoteacher.activity.BaseActivity;
import com.example.zhibaoteacher.activity.HFiveActivity;
import com.example.zhibaoteacher.activity.ReleaseSchoolActivity;
import com.example.zhibaoteacher.activity.SchoolTimeDetailActivity;
import com.example.zhibaoteacher.fragment.HomeFragment;
import com.example.zhibaoteacher.fragment.MineFragment;
import com.example.zhibaoteacher.messagehome.MessageOfHomeActivity;
import com.example.zhibaoteacher.mission.AddMissionActivity;
import com.example.zhibaoteacher.net.HttpClient;
import com.example.zhibaoteacher.net.HttpResponseHandler;
import com.example.zhibaoteacher.service.ReleaseService;
import com.example.zhibaoteacher.service.UpdateService;
import com.example.zhibaoteacher.start.StarOfDevelopmentActivity;
import com.example.zhibaoteacher.util.ActivityManagerApplication;
import com.example.zhibaoteacher.util.BaseDialog;
import com.example.zhibaoteacher.util.BaseDialogManager;
import com.example.zhibaoteacher.util.LocalData;
import com.example.zhibaoteacher.util.PermissionUtils;
import com.igexin.sdk.IUserLoggerInterface;
import com.igexin.sdk.PushManager;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    @BindView(R.id.ivHome)
    ImageView ivHome;
    @BindView(R.id.rlHome)
    RelativeLayout rlHome;
    @BindView(R.id.ivMine)
    ImageView ivMine;
    @BindView(R.id.rlMine)
    RelativeLayout rlMine;
    @BindView(R.id.tvHome)
    TextView tvHome;
    @BindView(R.id.tvMine)
    TextView tvMine;
    @BindView(R.id.ll_bottom)
    LinearLayout llBottom;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; zero means the first
     * press is always treated as the first of a pair.
     */
    private long exitTime = 0;
    private HomeFragment homeFragment;
    private MineFragment mineFragment;
    /**
     * Full-screen publish menu; it stays null until initV runs after a successful class-info
     * reply, and the release click checks for that.
     */
    private PopupWindow popWin = null;
    private View popView = null;
    @BindView(R.id.content)
    FrameLayout content;
    @BindView(R.id.ivRelease)
    ImageView ivRelease;
    @BindView(R.id.rlRelease)
    RelativeLayout rlRelease;
    private LinearLayout llJY;
    private LinearLayout llPX;
    private LinearLayout llSchool;
    private LinearLayout llMission;
    @BindView(R.id.rl)
    RelativeLayout rl;
    private ImageView ivClose;
    private LinearLayout llLetter;
    /**
     * Values from the class-info reply; initV compares hadDream with "0" and "1", and DreamID with
     * empty and "0", so the empty defaults mean no dream has been published yet.
     */
    private String hadDream = "";
    private String DreamID = "";
    /**
     * Request code shared by both permission requests, so onRequestPermissionsResult handles them
     * in one case.
     */
    public static final int PERMISSION_REQUEST_CODE = 0x00;
    private PopupWindow popupWindow;
    View popView2;
    @BindView(R.id.tv_cover)
    TextView tvCover;

    /**
     * The fragment currently visible in R.id.content; each switch hides it first, so at most one
     * of home and mine is shown after a commit.
     */
    private Fragment mCurrentFragment;
    /**
     * Class id read from LocalData in onCreate; when it is empty, getClassInfo sends nothing and
     * the publish menu is never built.
     */
    private String CLASSID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        ActivityManagerApplication.addDestoryActivity(this, "main");
        // agree2 is "1" after the user accepts the consent popup and empty after refusing, so the
        // push SDK is only initialised here on launches after consent was given; the word "null"
        // is also treated as not agreed.
        agree = new LocalData().GetStringData(this, "agree2");
        if (agree != null && !agree.equals("null") && !agree.equals("")) {
            //个推
            PushManager.getInstance().initialize(this);
            // The logger callback ignores every message, so the SDK's debug output is dropped.
            PushManager.getInstance().setDebugLogger(this, new IUserLoggerInterface() {
                @Override
                public void log(String s) {
                }
            });
        }
        CLASSID = new LocalData().GetStringData(this, "classid");
        // The two network calls are asynchronous and independent, so their replies can arrive in
        // either order and after onResume has already run.
        getClassInfo();

        getVersion();
        // initPop has to run before onWindowFocusChanged can call showPop, because showPop uses
        // popView2 as its content.
        initPop();
        getMD5Signature(this);
        getGY();
    }


    //获取班级信息
    private void getClassInfo() {
        // With no stored class there is nothing to fetch, and initV is skipped too.
        if (CLASSID.isEmpty())
            return;
        Map<String, Object> params = new HashMap<>();
        params.put("classid", CLASSID);
        String userUrl = "http://api.app.example:8088/api/app/getClassinfo";
        HttpClient.get(MainActivity.this, userUrl, params, new HttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                if (!TextUtils.isEmpty(response)) {
                    Log.e("获取班级信息===", response);
                    try {
                        JSONObject jo = new JSONObject(response);
                        String msg = jo.getString("msg");
                        // Only a "msg" of exactly "success" counts; "data" is read as a string and
                        // parsed again, so the reply carries the class object as a JSON string or
                        // an object that JSONObject can rebuild from its text.
                        if (msg.equals("success")) {
                            JSONObject data = new JSONObject(jo.getString("data"));
                            String mydream = data.optString("mydream");
                            String mydreamReplayId = data.optString("mydream_replayid");

                            hadDream = mydream;
                            DreamID = mydreamReplayId;
                            // initV runs only on this branch, so a parse error or a non-success
                            // msg leaves the home fragment unadded by initV and popWin null.
                            initV();
                        } else {
                            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                super.onFailure(request, e);
                // A network failure only shows a toast; there is no retry, so the publish menu
                // stays unbuilt for this activity instance.
                Toast.makeText(MainActivity.this, "网络连接错误,请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads every signing certificate of this package and writes each one, Base64-encoded, to the
     * error log; nothing is returned.
     */
    private void getGY() {
        try {
            String packageName = MainActivity.this.getPackageName();
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            for (Signature signature : signatures) {
                Log.e("111111111", Base64.encodeToString(signature.toByteArray(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hashes the first signing certificate with MD5 and returns it as uppercase hex with two
     * digits per byte, also logging it; it returns null if the package or the algorithm is not
     * found.
     */
    public String getMD5Signature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] certraw = packageInfo.signatures[0].toByteArray();
            MessageDigest msgDigest = MessageDigest.getInstance("MD5");
            byte[] digest = msgDigest.digest(certraw);

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so byte -16 becomes 240,
                // giving "F0", while byte 10 gives "a", uppercased to "A".
                String h = Integer.toHexString(b & 0xFF).toUpperCase(Locale.US);
                // Single hex digits get a leading zero, so byte 10 is written as "0A" and a
                // 16-byte MD5 digest always produces 32 characters.
                if (h.length() == 1)
                    sb.append("0");
                sb.append(h);
            }
            Log.e("11111111", sb.toString());
            return sb.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Makes the consent check in onWindowFocusChanged run only on the first time the window gains
     * focus, not every time a dialog or another activity returns focus.
     */
    private boolean isFirst = true;
    TextView tvAgree;
    TextView tvDisagree;
    TextView tvPop;
    String agree = "";

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The consent popup is shown here instead of in onCreate because showAtLocation needs a
        // window token, which only exists once the window is attached and focused.
        if (hasFocus && isFirst) {
            isFirst = false;
            // agree2 is read again because the stored value, not the field set in onCreate,
            // decides whether the popup shows.
            agree = new LocalData().GetStringData(this, "agree2");
            if (agree == null || agree.equals("null") || agree.equals("")) {
                showPop();
            }
        }
    }

    /**
     * Shows the consent popup centred over the screen and dims the background with tvCover at half
     * opacity until it is dismissed.
     */
    private void showPop() {
        popupWindow = new PopupWindow(MainActivity.this);
        popupWindow.setContentView(popView2);
        ColorDrawable cd = new ColorDrawable();
        popupWindow.setBackgroundDrawable(cd);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Neither outside touches nor focus can close it, so only the agree and disagree buttons
        // in initPop dismiss it, and both call popupWindow.dismiss().
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.showAtLocation(ivHome, Gravity.CENTER, 0, 0);
        tvCover.setVisibility(View.VISIBLE);
        tvCover.setAlpha(0.5f);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //popupWindow隐藏时恢复屏幕正常透明度
                tvCover.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Inflates the consent popup, wires its two buttons and builds its text from five pieces, two
     * of which are tappable links to the user agreement and privacy policy pages.
     */
    private void initPop() {
        popView2 = LayoutInflater.from(this).inflate(R.layout.pop_reginster, null);
        tvPop = popView2.findViewById(R.id.tv);
        tvDisagree = popView2.findViewById(R.id.tvDisagree);
        tvAgree = popView2.findViewById(R.id.tvAgree);
        tvDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Refusing stores an empty agree2 and closes this activity, so the popup appears
                // again on the next launch.
                new LocalData().SaveData(getApplicationContext(), "agree2", "");
                MainActivity.this.finish();
            }
        });
        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Accepting stores "1", which is what onCreate and onWindowFocusChanged check
                // before skipping the popup or starting the push SDK.
                new LocalData().SaveData(getApplicationContext(), "agree2", "1");
                AppApplication.instance.csh();
            }
        });
        SpannableString ss = new SpannableString("使用请充分阅读并理解");
        SpannableString ss2 = new SpannableString("《使用协议》");
        SpannableString ss3 = new SpannableString("和");
        SpannableString ss4 = new SpannableString("《隐私政策》");
        SpannableString ss5 = new SpannableString("的条款内容。点击同意即表示您已充分阅读并接受以上协议内容。本应用会根据隐私政策规定收集、使用和保护您的个人信息，主要收集电话号码和用户名用于班级管理，如您同意协议内容，请点击“同意”开始接受我们的服务");
        // Tapping this span opens HFiveActivity with WHERE "YHXY" and the agreement page in the
        // URL extra; the span covers the whole bracketed title.
        ss2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent i = new Intent(MainActivity.this, HFiveActivity.class);
                i.putExtra("WHERE", "YHXY");
                i.putExtra("URL", "http://platform.app.example/albums/use.html");
                startActivity(i);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.blue));
                ds.setUnderlineText(false);
                ds.bgColor = Color.parseColor("#FFFFFF");
            }
        }, 0, ss2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Same link setup as above, for the privacy-policy title, with WHERE "YSZC".
        ss4.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent i = new Intent(MainActivity.this, HFiveActivity.class);
                i.putExtra("WHERE", "YSZC");
                i.putExtra("URL", "http://platform.app.example/albums/privacy.html");
                startActivity(i);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.blue));
                ds.setUnderlineText(false);
                ds.bgColor = Color.parseColor("#FFFFFF");
            }
        }, 0, ss4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPop.append(ss);
        tvPop.append(ss2);
        tvPop.append(ss3);
        tvPop.append(ss4);
        tvPop.append(ss5);
        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpans and
        // the two titles would not react.
        tvPop.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Marks the home tab selected, adds the home fragment if no fragment is current yet, and
     * builds the publish menu and its handlers; it is called from the class-info reply, after
     * hadDream and DreamID are set.
     */
    private void initV() {
        tvHome.setTextColor(getResources().getColor(R.color.blue));
        ivHome.setSelected(true);
        if (mCurrentFragment == null) {
            homeFragment = new HomeFragment();
            // The home fragment is tagged "picture" so the else branch can look it up again
            // through the fragment manager.
            getSupportFragmentManager().beginTransaction().add(R.id.content, homeFragment, "picture").show(homeFragment).commit();
            mCurrentFragment = homeFragment;
        } else {
            mCurrentFragment = getSupportFragmentManager().findFragmentByTag("picture");
        }


        popView = LayoutInflater.from(this).inflate(R.layout.view_release,
                null);
        // The last argument makes the menu focusable, so it takes input while shown and can be
        // dismissed with back.
        popWin = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popWin.setAnimationStyle(R.style.popupAnimation);
        llLetter = popView.findViewById(R.id.llLetter);
        llSchool = popView.findViewById(R.id.llSchool);
        llMission = popView.findViewById(R.id.llMission);
        llJY = popView.findViewById(R.id.llJY);
        llPX = popView.findViewById(R.id.llPX);
        ivClose = popView.findViewById(R.id.ivClose);
        // Any value other than "0" or "1" leaves llLetter at the visibility set in the layout.
        if (hadDream.equals("0")) {
            llLetter.setVisibility(View.INVISIBLE);
        } else if (hadDream.equals("1")) {
            llLetter.setVisibility(View.VISIBLE);
        }
        llLetter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWin.dismiss();
                // An empty DreamID or "0" means nothing has been published, so the user is offered
                // ReleaseSchoolActivity with WHERE "dream"; any other id opens
                // SchoolTimeDetailActivity for that id.
                if (DreamID.isEmpty() || DreamID.equals("0")) {
                    BaseDialog dialog = BaseDialogManager.getInstance(MainActivity.this);
                    dialog.setMessage("暂未发布过我们的梦想");
                    dialog.setPositiveButton("去发布", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            Intent intent = new Intent(MainActivity.this, ReleaseSchoolActivity.class);
                            intent.putExtra("WHERE", "dream");
                            startActivity(intent);
                            di.dismiss();
                        }
                    });
                    dialog.setNegativeButton("暂不发布", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            di.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    Intent intent = new Intent(MainActivity.this, SchoolTimeDetailActivity.class);
                    intent.putExtra("ID", DreamID);
                    startActivity(intent);
                }
            }
        });
        llSchool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWin.dismiss();
                // A status of "1" from the home fragment means a previous post is still uploading,
                // so the user gets a toast and is sent back to the home tab instead of opening a
                // new publish screen.
                if (HomeFragment.instance.getStatus().equals("1")) {
                    Toast.makeText(MainActivity.this, "正在上传上一条动态，请稍后", Toast.LENGTH_SHORT).show();
                    tvHome.setTextColor(getResources().getColor(R.color.blue));
                    tvMine.setTextColor(getResources().getColor(R.color.six));
                    ivHome.setSelected(true);
                    ivMine.setSelected(false);
                    // The same hide, show-or-add and commit sequence as in onViewClicked, so
                    // mCurrentFragment stays in step with what is visible.
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    if (mCurrentFragment != null) {
                        transaction.hide(mCurrentFragment);
                    }
                    if (homeFragment == null) {
                        homeFragment = new HomeFragment();
                        transaction.add(R.id.content, homeFragment);
                    } else {
                        transaction.show(homeFragment);
                    }

                    mCurrentFragment = homeFragment;
                    transaction.commit();
                } else {
                    Intent intent = new Intent(MainActivity.this, ReleaseSchoolActivity.class);
                    intent.putExtra("WHERE", "RELEASE");
                    startActivity(intent);
                }

            }
        });
        llMission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWin.dismiss();
                Intent intent = new Intent(MainActivity.this, AddMissionActivity.class);
                intent.putExtra("WHERE", "RELEASE");
                startActivity(intent);
            }
        });
        llJY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWin.dismiss();
                Intent intent = new Intent(MainActivity.this, MessageOfHomeActivity.class);
                intent.putExtra("WHERE", "RELEASE");
                startActivity(intent);
            }
        });
        llPX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWin.dismiss();
                Intent intent = new Intent(MainActivity.this, StarOfDevelopmentActivity.class);
                intent.putExtra("WHERE", "RELEASE");
                startActivity(intent);
            }
        });
        // Closing the menu re-selects the home tab and shows the home fragment again, because the
        // release click has already hidden the current fragment.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWin.dismiss();
                tvHome.setTextColor(getResources().getColor(R.color.blue));
                tvMine.setTextColor(getResources().getColor(R.color.six));
                ivHome.setSelected(true);
                ivMine.setSelected(false);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (mCurrentFragment != null) {
                    transaction.hide(mCurrentFragment);
                }
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                    transaction.add(R.id.content, homeFragment);
                } else {
                    transaction.show(homeFragment);
                }

                mCurrentFragment = homeFragment;
                transaction.commit();
            }
        });

    }

    /**
     * Asks the server for the latest version of this client type and, when the reply's version
     * differs from the installed versionCode, offers to download it.
     */
    private void getVersion() {
        Map<String, Object> params = new HashMap<>();
        params.put("type", "2");
        params.put("phonetype", "2");
        String userUrl = "http://api.app.example:8088/api/app/getLatestVersion";
        HttpClient.get(MainActivity.this, userUrl, params, new HttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        String msg = jo.getString("msg");
                        if (msg.equals("success")) {
                            JSONObject data = new JSONObject(jo.getString("data"));
                            JSONObject versionInfo = new JSONObject(data.getString("version"));
                            String version = versionInfo.getString("version");
                            String url = versionInfo.getString("url");
                            String versionName = getAppVersion(MainActivity.this);
                            // The check is for inequality, not greater-than, so any mismatch,
                            // including a server value older than the app or an empty string from
                            // getAppVersion, shows the update dialog.
                            if (!versionName.equals(version)) {
                                BaseDialog dialog = BaseDialogManager.getInstance(MainActivity.this);
                                dialog.setMessage("教师端更新啦！");
                                dialog.setPositiveButton("确认更新", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Without the permissions it only requests them and leaves
                                        // the dialog open, so the user has to tap confirm again
                                        // after granting before the download starts.
                                        if (!PermissionUtils.checkPermissionsGroup(MainActivity.this, permission)) {
                                            PermissionUtils.requestPermissions(MainActivity.this, permission, PERMISSION_REQUEST_CODE);
                                        } else {
                                            Toast.makeText(MainActivity.this, "更新中...", Toast.LENGTH_SHORT).show();
                                            downLoadApk(url);
                                            dialog.dismiss();
                                        }
                                    }
                                });
                                dialog.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                super.onFailure(request, e);
                // On a failed version request the rl view is made visible; a successful but
                // non-"success" reply leaves it unchanged.
                rl.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Camera, storage and audio permissions, checked before the update download and before the
     * publish menu opens.
     */
    String[] permission = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    /**
     * 更新下载
     */
    protected void downLoadApk(final String newUrl) {
        new Thread() {
            public void run() {
                Intent intent = new Intent(MainActivity.this, UpdateService.class);
                // 传递数据
                intent.putExtra("titleId", R.string.app_name);
                intent.putExtra("downloadUrl", newUrl);
                // 启动服务
                startService(intent);
            }
        }.start();
    }

    /**
     * Returns the installed versionCode as a decimal string, such as "12" for versionCode 12, or
     * an empty string if it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            return String.valueOf(versionCode);
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return "";
    }

    /**
     * Re-applies the selected tab whenever the activity returns, hiding the current fragment and
     * showing home or mine according to which icon is selected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mCurrentFragment != null) {
            transaction.hide(mCurrentFragment);
        }
        // If neither icon is selected, the current fragment is hidden and nothing is shown; after
        // initV runs, home is selected.
        if (ivHome.isSelected()) {
            if (null == homeFragment) {
                homeFragment = new HomeFragment();
                transaction.add(R.id.content, homeFragment);
            } else {
                transaction.show(homeFragment);
            }
            mCurrentFragment = homeFragment;
        } else if (ivMine.isSelected()) {
            if (null == mineFragment) {
                mineFragment = new MineFragment();
                transaction.add(R.id.content, mineFragment);
            } else {
                transaction.show(mineFragment);
            }
            mCurrentFragment = mineFragment;
        }
        transaction.commit();


    }

    /**
     * Handles the bottom bar with a single transaction: the current fragment is hidden first, the
     * chosen case adds or shows its target, and one commit at the end applies it.
     */
    @OnClick({R.id.rlHome, R.id.ivRelease, R.id.rlMine})
    public void onViewClicked(View view) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mCurrentFragment != null) {
            transaction.hide(mCurrentFragment);
        }
        switch (view.getId()) {
            case R.id.rlHome:
                tvHome.setTextColor(getResources().getColor(R.color.blue));
                tvMine.setTextColor(getResources().getColor(R.color.six));
                ivHome.setSelected(true);
                ivMine.setSelected(false);
                if (null == homeFragment) {
                    homeFragment = new HomeFragment();
                    transaction.add(R.id.content, homeFragment);
                } else {
                    transaction.show(homeFragment);
                }
                mCurrentFragment = homeFragment;
                // Leaving the mine tab removes that fragment and clears the field, so the next
                // visit builds a fresh MineFragment, while the home fragment is kept and only
                // hidden.
                if (null != mineFragment) {
                    transaction.remove(mineFragment);
                }
                mineFragment = null;
                break;

            case R.id.rlMine:
                tvHome.setTextColor(getResources().getColor(R.color.six));
                tvMine.setTextColor(getResources().getColor(R.color.blue));
                ivHome.setSelected(false);
                ivMine.setSelected(true);
                if (null == mineFragment) {
                    mineFragment = new MineFragment();
                    transaction.add(R.id.content, mineFragment);
                } else {
                    transaction.show(mineFragment);
                }
                mCurrentFragment = mineFragment;
                break;
            // This case hides the current fragment and shows none, so the content area stays blank
            // behind the menu until the close button or the cancel path shows home again.
            case R.id.ivRelease:
                // popWin is null until initV has run, so the click only applies the hide above and
                // opens nothing.
                if (popWin == null) {
                    break;
                }
                if ((PermissionUtils.checkPermissionsGroup(MainActivity.this, permission))) {
                    popWin.showAtLocation(ivRelease, Gravity.BOTTOM, 0, 0);
                } else {
                    // Without the permissions, a dialog explains why they are needed; confirming
                    // requests them, and the menu is not opened in the same tap.
                    BaseDialog baseDialog = BaseDialogManager.getInstance(this);
                    baseDialog.setMessage("发布动态需要获取您的相机、录音、存储权限，以此访问相册资源，语音输入以及存储照片到本地相册中");
                    baseDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            PermissionUtils.requestPermissions(MainActivity.this, permission, PERMISSION_REQUEST_CODE);
                        }
                    });
                    baseDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            popWin.dismiss();
                            tvHome.setTextColor(getResources().getColor(R.color.blue));
                            tvMine.setTextColor(getResources().getColor(R.color.six));
                            ivHome.setSelected(true);
                            ivMine.setSelected(false);
                            // This runs later than the outer commit, so it builds its own
                            // transaction to bring the home tab back.
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            if (mCurrentFragment != null) {
                                transaction.hide(mCurrentFragment);
                            }
                            if (homeFragment == null) {
                                homeFragment = new HomeFragment();
                                transaction.add(R.id.content, homeFragment);
                            } else {
                                transaction.show(homeFragment);
                            }

                            mCurrentFragment = homeFragment;
                            transaction.commit();

                        }
                    });
                    baseDialog.show();
                }

                break;
        }
        transaction.commit();
    }

    /***
     * 退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never goes to the default handling here; returning false after exit() means back
        // alone does not close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Two back presses within 2000 ms close the app: a press at 10000 ms with exitTime 0 shows the
     * hint and stores 10000, and a press at 11500 ms (1500 ms later) destroys every registered
     * activity.
     */
    public void exit() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            Map<String, Activity> destoryMap = ActivityManagerApplication.getDestoryMap();
            // The map's keys are copied into a JSONArray before looping, so the loop runs over
            // that copy while each activity is destroyed by its key.
            JSONArray jsonArray = new JSONArray(destoryMap.keySet());
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    ActivityManagerApplication.destoryActivity(String.valueOf(jsonArray.get(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /***
     * 权限申请
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                boolean hasPermissionDismiss = false;//有权限没有通过
                // One denied entry is enough to show the settings dialog; an empty result array,
                // as when the request is cancelled, shows nothing.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        hasPermissionDismiss = true;
                        break;
                    }
                }
                if (hasPermissionDismiss) {
                    showPermissionDialog();
                }
                break;
        }
    }

    //构造一个获取权限的弹窗
    private void showPermissionDialog() {
        BaseDialog baseDialog = BaseDialogManager.getInstance(MainActivity.this);
        baseDialog.setMessage(getString(R.string.app_name) + getString(R.string.camera_qx_ly));
        baseDialog.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The settings page is addressed by a fixed package string, not by
                // getPackageName(), so it matches only while the application id stays the same.
                Uri uri = Uri.parse("package:" + "com.example.zhibaoteacher");
                intent.setData(uri);
                // The flags open settings as a separate task that is kept out of history and
                // recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        baseDialog.setNegativeButton("暂不设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        baseDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ReleaseService is stopped when this activity is destroyed, so it does not outlive the
        // main screen.
        Intent i = new Intent(MainActivity.this, ReleaseService.class);
        stopService(i);
    }

}
