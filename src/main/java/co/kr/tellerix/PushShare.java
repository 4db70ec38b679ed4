/*
 * Process-wide singleton with wipe routines: deleting the cache directory tree, asking the cloud
 * messaging service to unregister, and resetting stored settings. wipeout runs those three steps
 * in that order and then kills the process. wipeoutWithNoProcessKill runs the same three steps and
 * returns, leaving the end of the process to the caller, as PushDialog does.
 */
package co.kr.tellerix;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

import kr.co.telnonor.util.IwoxPreferenceManager;

public class PushShare {

    private final Context context;

    /**
     * Created lazily without synchronization and kept for the life of the process together with
     * the first Context passed in.
     */
    private static PushShare mInstance;

    private PushShare(Context context) {
        this.context = context;
    }

    public static PushShare getInstance(Context context){
        if(mInstance==null){
            mInstance = new PushShare(context);
        }
        return mInstance;
    }

    /**
     * Walks the cache tree without recursion, using nowList as a stack, so a directory is deleted
     * only after it is empty. Example with cache/a/b.txt: [a]; deleting a fails, b.txt is pushed
     * to give [a, b.txt]; b.txt is deleted and popped to give [a]; a is deleted and popped to give
     * []. Exceptions are printed, and the result is always true.
     */
    public boolean clearApplicationCache(){

        File dir = context.getCacheDir();
        if(dir!=null && dir.isDirectory()){
            try{
                ArrayList<File> nowList = new ArrayList<File>();
                File[] baseList = dir.listFiles();
                for(File nowFile : baseList){
                    nowList.add(nowFile);
                }

                while(nowList.size()>0){
                    File finalData = nowList.get(nowList.size()-1);
                    if(finalData.isDirectory()){
                        boolean isDeleteOk = finalData.delete();
                        if(isDeleteOk){
                            //하위 디렉토리가 비어있으므로 지워준다.
                            nowList.remove(nowList.size()-1);
                        }else{
                            //하위 디렉토리가 있는경우 처리해주도록한다.
                            File[] overDir = finalData.listFiles();
                            // Children go on top of the stack, so they are handled before the
                            // directory is tried again.
                            if(overDir.length!=0){
                                for(File nowFile : overDir){
                                    nowList.add(nowFile);
                                }
                                //push into the new list
                            }
                        }
                    }else{
                        //remove the file
                        finalData.delete();
                        // The file is popped whether or not delete succeeded.
                        nowList.remove(nowList.size()-1);
                    }
                }// while

            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    public boolean unregistration(){
        // The unregister intent goes to the Play services package, with a broadcast PendingIntent
        // under "app" identifying this app; the method returns true without waiting for the
        // outcome.
        Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER").setPackage("com.google.android.gms");
        unregIntent.putExtra("app",PendingIntent.getBroadcast(context,0,new Intent(),0));
        context.startService(unregIntent);
        return true;
    }

    public void wipeout(){
        clearApplicationCache();

        unregistration();

        wipeoutSettings();

        //kill the process
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    /**
     * Clears the IwoxPreferenceManager store, then resets the default preferences. Auto-login and
     * password use are set to true, lock time and device id are set to empty, and the stored user
     * id and password are removed. commit writes synchronously, and the result is always true.
     */
    public boolean wipeoutSettings(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        //wipe out the settings
        IwoxPreferenceManager pref = IwoxPreferenceManager.getInstance(context);
        pref.removePreference();


        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("setting_access_auto", true); //자동 로그인 키값을 초기화셋팅값

        editor.putString("setting_device_password_lock_time", "");
        editor.putBoolean("setting_device_password_use", true);
        editor.putBoolean("SET_APP_RUN_PASSWORD",true);

        editor.putString("setting_device_id","");

        editor.remove("setting_access_uid"); //아이디 비번을 초기화 시킨다.
        editor.remove("setting_access_password");
        editor.commit();

        return true;
    }

    public void wipeoutWithNoProcessKill(){
        clearApplicationCache();

        unregistration();

        wipeoutSettings();
    }
}
