/*
 * Holds upload state in static fields behind a singleton accessor: a return key, a file key and
 * name, and a flag for the upload view. Every caller therefore reads and writes the same values.
 */
package kr.co.telnonor.util;

public class UploadShare {
    private static UploadShare us = new UploadShare();

    // returnKey
    private static String returnVar;

    // fileKey
    private static String fileKey;
    // fileName
    private static String fileName;

    // upload view flag 
    private static boolean isUploadView = false;

    private UploadShare() { }

    public static UploadShare getInstance() {
        return us;
    }
    
    public String getReturnVar(){
        return returnVar;
    }
    
    public void setReturnVar(String str){
        returnVar = str;
    }
    
    public boolean getIsUploadView(){
        return isUploadView;
    }
    
    public void setIsUploadView(Boolean b){
        // The parameter is a Boolean, so passing null throws when it is unboxed into the boolean
        // field.
        isUploadView = b;
    }
    
    public String getfileKey(){
        return fileKey;
    }
    
    public String getfileName(){
        return fileName;
    }
    
    public void setfileKey(String str){
        fileKey = str;
    }
    
    public void setfileName(String str){
        fileName = str;
    }
}
