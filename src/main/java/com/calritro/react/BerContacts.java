/*
 * Lets React Native JavaScript, as module "BerContacts", open the system contact picker and
 * receive the chosen contact's name and one phone number. selectContacts stores the callback and
 * starts the picker with request code 10007. The result comes back through onActivityResult, which
 * this module receives because the constructor registers it as an activity event listener. The
 * stored callback is invoked at most once per selection and then cleared. Its status is 0 on
 * success, 1 on cancel, 11 for an empty result, or 10 on any exception.
 */
package com.calritro.react;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.calritro.tools.LogUtil;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public class BerContacts extends ReactContextBaseJavaModule implements ActivityEventListener{
    private static final String LOGTAG = LogUtil.makeLogTag(BerContacts.class);

    private ReactApplicationContext mReactContext;
    private Activity mActivity;
    /**
     * Holds the pending JS callback between starting the picker and getting its result; a second
     * selectContacts before the result replaces it.
     */
    private Callback mSelectContactCallBack;

    public BerContacts(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "BerContacts";
    }

    @ReactMethod
    public void selectContacts(ReadableMap config, final Callback callback) {
        // Needs a current activity; the picker result is delivered to that activity and passed on
        // to this listener.
        mActivity = getCurrentActivity();
        mSelectContactCallBack = callback;
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        // Setting the phone content type makes the picker return a phone data row, which is where
        // CONTACT_ID is read from below.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        mActivity.startActivityForResult(intent,10007);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every registered listener sees all activity results, so only request code 10007 is
        // handled here.
        switch (requestCode) {
            case 10007:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        WritableMap rst = null;
                        ContentResolver contentResolver = mReactContext.getContentResolver();
                        Uri contactData = data.getData();
                        @SuppressWarnings("deprecation")
                        Cursor cursor = contentResolver.query(contactData,null,null,null,null);
                        // moveToFirst is called before the count check; an empty cursor is
                        // reported as status 11.
                        cursor.moveToFirst();
                        if (cursor.getCount() == 0) {
                            cursor.close();
                            rst = Arguments.createMap();
                            rst.putInt("status", 11);
                            rst.putString("desc","数据获取失败，请检查权限是否打开!");
                            execSelectContactCallBack(rst);
                            return;
                        }
                        String username = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));  //获取联系人 
                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        // A second query finds the phone rows for that contact id; only the first
                        // row is read, so number_list always has one element.
                        Cursor phone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",new String[]{contactId},null);
                        rst = Arguments.createMap();
                        rst.putInt("status", 0);
                        rst.putString("desc","成功");
                        rst.putString("contact_name",username);
                        String usernumber;
                        WritableArray array = Arguments.createArray();
                        phone.moveToFirst();
                        usernumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));  //获取联系人电话
                        // Example: "+1 (555) 010-2030" keeps its leading '+' and its digits,
                        // giving "+15550102030".
                        usernumber = getNum(usernumber);
                        String type = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));//获取联系人号码归属类型
                        cursor.close();
                        phone.close();
                        Log.i(LOGTAG, "0联系人电话 " + usernumber + " ,type=" + type);
                        WritableMap map = Arguments.createMap();
                        // TYPE is read as text but sent to JS as an int; a non-numeric value
                        // throws and falls into the status 10 branch.
                        map.putInt("type", Integer.parseInt(type));
                        map.putString("number", usernumber);
                        array.pushMap(map);
                        rst.putArray("number_list", array);
                        execSelectContactCallBack(rst);
                    } catch (Exception e) {
                        WritableMap rst = Arguments.createMap();
                        rst.putInt("status", 10);
                        rst.putString("desc",e.getMessage());
                        execSelectContactCallBack(rst);
                    }

                } else {
                    WritableMap rst = Arguments.createMap();
                    rst.putInt("status", 1);
                    rst.putString("desc","用户取消");
                    execSelectContactCallBack(rst);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Clearing the field after invoking stops a stale callback from being called again by a later
     * result.
     */
    private void execSelectContactCallBack(WritableMap rst) {
        if (mSelectContactCallBack!=null) {
            mSelectContactCallBack.invoke(rst);
            mSelectContactCallBack = null;
        }
    }

    /**
     * Returns null for an empty string. After trimming, digits are kept and '+' only at position
     * 0, so "1+2" becomes "12".
     */
    private String getNum(String num) {
        String n = null;
        if (!num.isEmpty()) {
            String numstr = "";
            String onestr = num.trim();
            for (int i = 0; i < onestr.length(); i++) {
                if ((onestr.charAt(i)>='0'&&onestr.charAt(i)<='9')||((i==0)&&(onestr.charAt(i)=='+'))) {
                    numstr = numstr + onestr.charAt(i);
                }
            }
            n = numstr;
        }
        return n;
    }
}
