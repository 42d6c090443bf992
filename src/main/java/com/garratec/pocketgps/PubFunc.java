package com.garratec.pocketgps;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens: sizes, texts for headings, addresses and times, assets,
 * the app version, and text views that dial, mail or copy.
 */
public class PubFunc {
    // 无法获取地址时显示的文字，与各页面的占位文字相同
    private static final String ADDR_UNKNOWN = "<无法获取地址...>";

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private static final String[] DIRECT_NAMES = {"正北", "东北", "正东", "东南", "正南", "西南", "正西", "西北"};

    //dp转px, 加0.5四舍五入到最近的像素
    public static int dip2px(Context ctx, float dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Heading in degrees (0 = north, clockwise) to one of eight directions. The sectors are the
     * ones the car icons use (FragmentGroup.getCarImage): 45 degrees each, centred on 0, 45, 90...
     */
    public static String getDirectDescr(int direct) {
        int deg = (direct % 360 + 360) % 360;
        return DIRECT_NAMES[((deg + 22) / 45) % 8];
    }

    /**
     * The address of a reverse-geocode result. A null or failed result, or one without an
     * address, gives ADDR_UNKNOWN; never null.
     */
    public static String getAddrDescr(double lon, double lat, ReverseGeoCodeResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR
                || result.getAddress() == null || result.getAddress().length() == 0) {
            Log.d("--", "无法获取地址, lon:" + lon + ", lat:" + lat);
            return ADDR_UNKNOWN;
        }
        return result.getAddress();
    }

    /**
     * 刚刚 / N分钟前 within the hour, 今天 HH:mm, 昨天 HH:mm, MM-dd HH:mm this year, else
     * yyyy-MM-dd HH:mm. A null date gives "".
     */
    public static String formatHumanTimeV2(Date d) {
        if (d == null) {
            return "";
        }
        long diff = System.currentTimeMillis() - d.getTime();
        if (diff >= 0 && diff < 60 * 1000L) {
            return "刚刚";
        }
        if (diff >= 0 && diff < 60 * 60 * 1000L) {
            return (diff / 60000L) + "分钟前";
        }
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long dayStart = today.getTimeInMillis();
        String hm = new SimpleDateFormat("HH:mm", Locale.CHINESE).format(d);
        if (d.getTime() >= dayStart && d.getTime() < dayStart + DAY_MILLIS) {
            return "今天 " + hm;
        }
        if (d.getTime() >= dayStart - DAY_MILLIS && d.getTime() < dayStart) {
            return "昨天 " + hm;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        if (cal.get(Calendar.YEAR) == year) {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINESE).format(d);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINESE).format(d);
    }

    /**
     * The same text for a "yyyy-MM-dd HH:mm:ss" string; text that is not such a time comes back
     * as it is, null as "".
     */
    public static String formatHumanTimeV2(String s) {
        if (s == null) {
            return "";
        }
        try {
            return formatHumanTimeV2(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE).parse(s));
        } catch (ParseException e) {
            return s;
        }
    }

    /**
     * How long ago the last position came in: 刚刚, N分钟前, N小时前 or N天前; "无上传记录" when
     * there is none.
     */
    public static String formatHumanTimeV3(Date d) {
        if (d == null) {
            return "无上传记录";
        }
        long minutes = (System.currentTimeMillis() - d.getTime()) / 60000L;
        if (minutes < 1) {
            return "刚刚";
        }
        if (minutes < 60) {
            return minutes + "分钟前";
        }
        if (minutes < 24 * 60) {
            return (minutes / 60) + "小时前";
        }
        return (minutes / (24 * 60)) + "天前";
    }

    /**
     * The whole asset file as UTF-8 text, or "" when it can't be read.
     */
    public static String getLocalAssetsFileContent(Context ctx, String fileName) {
        try {
            InputStream is = ctx.getAssets().open(fileName);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            is.close();
            return new String(os.toByteArray(), Charset.forName("UTF-8"));
        } catch (Exception e) {
            Log.e("--", "读取assets文件失败: " + fileName + ", " + e.toString());
            return "";
        }
    }

    /**
     * The app's versionName, or "" when it is unknown.
     */
    public static String getAppVersion(Context ctx) {
        try {
            String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    //短暂震动，作为按键反馈
    public static void shake(Context ctx, long millis) {
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(millis);
        }
    }

    /**
     * Mobile numbers (1 and 10 more digits), 400/800 numbers, and landlines with an area code
     * ("0755-12345678"); spaces and dashes between the digits are allowed.
     */
    public static boolean isPhoneNumber(String s) {
        if (s == null) {
            return false;
        }
        String digits = s.trim().replaceAll("[\\s-]", "");
        return digits.matches("1\\d{10}") || digits.matches("[48]00\\d{7}") || digits.matches("0\\d{9,11}");
    }

    public static boolean isEmail(String s) {
        return s != null && s.trim().matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /**
     * The number is read when the view is clicked, so text set later is dialled; empty text does
     * nothing.
     */
    public static void setTextViewClickToCall(TextView tv) {
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = ((TextView) v).getText().toString().trim();
                if (text.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + text));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                }
            }
        });
    }

    public static void setTextViewClickToEmail(TextView tv) {
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = ((TextView) v).getText().toString().trim();
                if (text.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + text));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                }
            }
        });
    }

    public static void setTextViewClickToCopy(final Context ctx, TextView tv) {
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = ((TextView) v).getText().toString();
                if (text.length() > 0) {
                    ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("text", text));
                    Toast.makeText(ctx, "已复制: " + text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
