package com.calritro.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers shared by the native modules: storage paths, hashing, image compression and the
 * camera / gallery crop flow.
 */
public class InnerTools {

    /** Request code of the crop that follows a camera shot. */
    private static final int REQUEST_CAMERA_CROP = 10004;
    public static final int KEY_CAMERA = 18;
    public static final int KEY_GALLERY = 19;

    /** Pending crop requests: key 18 the camera crop, key 19 the gallery crop. */
    public static Map<Integer, CallbackInfo> mCallbackInfos = new HashMap<>();

    private static Activity mCropActivity;

    /**
     * @return the external storage root (internal files dir when none is mounted), no trailing "/"
     */
    public static String GetSDCardPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Creates the parent directories of a file path.
     */
    public static void createPathDir(String filePath) {
        File parent = new File(filePath).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    public static String getMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static byte[] HexStringToByteArray(String hex) {
        hex = hex.replace(" ", "");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /**
     * Scales an image down to fit width x height (the screen size for a side that is 0 or less),
     * never up, and writes it to dst with the given quality (PNG when dst ends with .png, JPEG
     * otherwise).
     */
    public static boolean compressPic(String src, int quality, int width, int height,
                                      int screenW, int screenH, String dst) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return false;
        }
        int maxW = width > 0 ? width : screenW;
        int maxH = height > 0 ? height : screenH;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (opts.outWidth / (opts.inSampleSize * 2) >= maxW && opts.outHeight / (opts.inSampleSize * 2) >= maxH) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(src, opts);
        if (bitmap == null) {
            return false;
        }
        float scale = Math.min(1f, Math.min((float) maxW / bitmap.getWidth(), (float) maxH / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        Bitmap.CompressFormat format = dst.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try {
            FileOutputStream out = new FileOutputStream(dst);
            try {
                return bitmap.compress(format, quality, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes a bitmap as a PNG file.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        createPathDir(path);
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getRealPathFromURI(Activity activity, Uri contentUri) {
        if ("file".equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Starts the camera, which saves its shot to tempPath; the crop follows in onActivityResult.
     */
    public static Uri openCamToCut(String tempPath, boolean addGps, int requestCode, Activity activity) {
        createPathDir(tempPath);
        Uri uri = Uri.fromFile(new File(tempPath));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        mCropActivity = activity;
        activity.startActivityForResult(intent, requestCode);
        return uri;
    }

    /**
     * Starts the gallery pick with a crop that writes to savePath.
     */
    public static void sysImgCut(String savePath, int requestCode, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        putCropExtras(intent, mCallbackInfos.get(KEY_GALLERY), savePath);
        mCropActivity = activity;
        activity.startActivityForResult(intent, requestCode);
    }

    private static void putCropExtras(Intent intent, CallbackInfo info, String savePath) {
        intent.putExtra("crop", "true");
        if (info != null && info.width > 0 && info.height > 0) {
            intent.putExtra("aspectX", info.width);
            intent.putExtra("aspectY", info.height);
        }
        if (info != null) {
            intent.putExtra("outputX", info.width);
            intent.putExtra("outputY", info.height);
        }
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(savePath)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    }

    /**
     * Finishes the crop flows that BerImage started: the camera shot (10003) goes on to the crop,
     * and a finished crop (camera 10004, with the last known location in its EXIF GPS tags when
     * asked, or gallery 10005) answers the stored callback with the saved path; a cancel answers
     * with no argument.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        int key = requestCode == 10005 ? KEY_GALLERY : KEY_CAMERA;
        if (requestCode != 10003 && requestCode != REQUEST_CAMERA_CROP && requestCode != 10005) {
            return;
        }
        CallbackInfo info = mCallbackInfos.get(key);
        if (info == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            mCallbackInfos.remove(key);
            info.callback.invoke();
            return;
        }
        if (requestCode == 10003) {
            Intent crop = new Intent("com.android.camera.action.CROP");
            crop.setDataAndType(info.savepathtempuri, "image/*");
            putCropExtras(crop, info, info.savepath);
            mCropActivity.startActivityForResult(crop, REQUEST_CAMERA_CROP);
            return;
        }
        mCallbackInfos.remove(key);
        if (!new File(info.savepath).exists() && data != null && data.getParcelableExtra("data") instanceof Bitmap) {
            saveBitmap((Bitmap) data.getParcelableExtra("data"), info.savepath);
        }
        if (requestCode == REQUEST_CAMERA_CROP && info.bAddGps) {
            addGps(info.savepath);
        }
        info.callback.invoke(info.savepath);
    }

    /** Writes the newest last known location of the providers the app may use into the picture's EXIF GPS tags. */
    private static void addGps(String path) {
        LocationManager manager = (LocationManager) mCropActivity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        for (String provider : manager.getProviders(true)) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (fix == null || l.getTime() > fix.getTime())) {
                fix = l;
            }
        }
        if (fix == null) {
            return;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(fix.getLatitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, fix.getLatitude() < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(fix.getLongitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, fix.getLongitude() < 0 ? "W" : "E");
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Degrees as EXIF's "d/1,m/1,s/1000". */
    private static String toRational(double degrees) {
        degrees = Math.abs(degrees);
        int d = (int) degrees;
        double minutes = (degrees - d) * 60;
        int m = (int) minutes;
        return d + "/1," + m + "/1," + Math.round((minutes - m) * 60000) + "/1000";
    }
}
