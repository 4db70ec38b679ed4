package co.kr.tellerix;

import android.app.Activity;

import java.util.HashMap;
import java.util.Iterator;

public class ActivityStorage {

    /**
     * activity 이름을 키로 하고, activity object를 데이터로 가지는 HashMap
     */
    public HashMap<String, Activity> classManger = new HashMap<>();

    private static ActivityStorage activityStorage = new ActivityStorage();
    String currentActivityName;

    private ActivityStorage () {

    }

    /**
     * Singleton 패턴으로, 할당된 클래스 객체를 반환
     * @return
     *  ActivityStorage 단일 인스턴스
     */
    public static ActivityStorage getInstance() {
        return activityStorage;
    }

    /**
     * activity 객체를 classManger의 해시맵에 적재
     * @param key : activity 이름
     * @param obj : activity 객체
     */
    public void add(String key, Activity obj) {
        classManger.put(key, obj);
    }

    /**
     * 현재 활성화되어 있는 Activity 이름을 반환
     * @return
     *  currentActivityName : 활성화된 activity 이름
     */
    public String currentGetCurrentActivityName() {
        return currentActivityName;
    }

    /**
     * 활성화된 Activity 이름을 셋팅
     * @param name : Activity 이름
     */
    public void currentSetActivityeName(String name) {
        currentActivityName = name;
    }

    /**
     * jsCode에 대한 Write를 Disable 시킴.
     */
    public static boolean isWritable = true;
    public void disableWrite() {
        isWritable = false;
    }

    /**
     * jsCode에 대한 Write를 Enable 시킴.
     */
    public void enableWrite() {
        isWritable = true;
    }

    /**
     * activity 이름을 통하여 해당하는 activity 객체 주소를 반환
     * @param key : activity 이름
     * @return
     *  Activity 클래스 객체
     */
    public Activity get(String key) {
        return classManger.get(key);
    }

    /**
     * 실행할 js 코드
     */
    public static String jsCode = "";

    /**
     * 실행될 notification 스크립트를 저장
     */
    public static String jsCodeForNotification = "";

    /**
     * 위젯 실행시 실행될 js 코드를 저장함.
     */
    public static String jsCodeForMailWidget = "";
    public static String jsCodeForScheWidget = "";
    public String getJSCode() {
        return jsCode;
    }

    public String getJSCodeForMailWidget() {
        return jsCodeForMailWidget;
    }

    public String getJSCodeForNotification() {
        return jsCodeForNotification;
    }

    public String getJSCodeForScheWidget() {
        return jsCodeForScheWidget;
    }

    /**
     * jsCode 변수를 제거함.
     */
    public void removeJSCode() {
        jsCode = "";
    }

    /**
     * jsCodeForMailWidget 변수를 제거함.
     */
    public void removeJSCodeForMailWidget() {
        jsCodeForMailWidget = "";

        setViewReDraw(99);
    }

    /**
     * jsCodeForScheWidget 변수를 제거함.
     */
    public void removeJSCodeForScheWidget() {
        jsCodeForScheWidget = "";
    }

    public void removeJSCodeForNotification() {
        jsCodeForNotification = "";
    }

    /**
     * jsCode 변수에 값 셋팅
     * @param code : 실행할 js 코드
     * @return
     *  boolean : 쓰기성공여부
     */
    public boolean setJSCode(String code) {
        if (isWritable == true) {
            jsCode = code;
            return true;
        } else {
            return false;
        }
    }

    /**
     * jsCodeForNotification 변수에 값 셋팅
     * @param code : 실행할 js 코드
     */
    public void setJSCodeForNotification(String code) {
        ActivityStorage.jsCodeForNotification = code;
    }

    /**
     * jsCodeForMailWidget 변수에 값 셋팅
     * @param code : 실행할 js 코드
     */
    public void setJSCodeForMailWidget(String code) {
        jsCodeForMailWidget = code;

        setViewReDraw(0);
    }

    /**
     * jsCodeForScheWidget 변수에 값 셋팅
     * @param code : 실행할 js 코드
     */
    public void setJSCodeForScheWidget(String code) {
        jsCodeForScheWidget = code;
    }

    /**
     * 값을 가지고 있는 HashMap 을 반환
     * @return
     *  HashMap : activity 이름을 key 로, activity 객체를 data로 갖는 HashMap
     */
    public HashMap<String, Activity> getList() {
        return classManger;
    }

    /**
     * 현재 classManager에 적재된 객체의 수를 반환
     * @return
     *  classManager.size() : classManager hashmap의 길이
     */
    public int getSize() {
        return classManger.size();
    }

    /**
     * 해당하는 activity 이름과 일치하는 activity 객체가 classManger에 적재되어 있는지 확인
     * @param key : activity 이름
     * @return
     *  boolean : 객체 존재 여부
     */
    public boolean isExisting(String key) {
        return classManger.containsKey(key);
    }

    /**
     * classManger의 값 중 주어진 값이 있는지 확인
     */
    public boolean isExisting(Activity value) {
        return classManger.containsValue(value);
    }

    /**
     * activity 이름을 통해 classManager에서 객체 제거
     * @param key : activity 이름
     */
    public void remove(String key) {
        classManger.remove(key);
    }

    /**
     * HashMap에 담긴 객체들의 이름을 반환함.
     * @return
     *  HashMap의 key를 반환
     */
    public String[] getContentList() {
        String[] activityNameList = new String[classManger.size()];
        Iterator<String> it = classManger.keySet().iterator();
        int i = 0;

        while (it.hasNext()) {
            activityNameList[i] = it.next();
            i++;
        }

        return activityNameList;
    }

    /**
     * JS 실행 허용 여부 플래그
     */
    private boolean enableJSRun = false;
    public boolean getEnableJSRun() {
        return enableJSRun;
    }

    public void setEnableJSRun() {
        enableJSRun = true;
    }

    public void setDisableJSRun() {
        enableJSRun = false;
    }

    /**
     * Notification, Widget 호출시 이곳에 호출할 activity 이름 적재
     */
    private String activityName = "";
    public String getActivityNameToRunJS() {
        return activityName;
    }

    public void setActivityNameToRunJS(String jsName) {
        activityName = jsName;
    }

    public void removeActivityNameToRunJS() {
        activityName = "";
    }

    /**
     * 화면 다시 그리기 상태 값 (초기값 99)
     */
    private int reDraw = 99;
    public int getViewReDraw() {
        return reDraw;
    }

    public void setViewReDraw(int reDrawVal) {
        reDraw = reDrawVal;
    }
}
