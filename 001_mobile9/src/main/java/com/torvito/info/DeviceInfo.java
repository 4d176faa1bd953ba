package com.torvito.info;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfo {
    public String imei;
    public String udid;
    public String packageName;
    public String aid; // Advertising ID
    public String osVersion;
    public List<String> installedApps;
    public String referrer;




    /**
     * Builds "key=value" strings for the "ad" or "track" title. Any other title gives an empty
     * array. Null fields appear as the text "null".
     */
    public String[] buildParams(String title) {
        List<String> params2 = new ArrayList<String>();
        if(title.equals("ad")) {
            params2.add("udid="+udid);
            params2.add("aid="+aid);
            params2.add("app="+packageName);
            params2.add("imei="+imei);
        } else if(title.equals("track")) {
            params2.add("udid="+udid);
            params2.add("aid="+aid);
            params2.add("app="+packageName);
            params2.add("imei="+imei);
            String apps = "";
            // Joins package names with commas and no leading comma, e.g. [a.b, c.d] gives
            // "a.b,c.d". installedApps must not be null.
            for(int i=0;i<installedApps.size();i++)
                if(i>0)
                    apps = apps + "," + installedApps.get(i);
                else
                    apps = apps + installedApps.get(i);
            try {
                // Base64 without line breaks, so the list stays a single parameter value. If
                // encoding fails, the plain joined list is sent.
                apps = Base64.encodeToString(apps.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            params2.add("apps="+apps);
            params2.add("osv="+osVersion); 
            String ref = referrer;
            try {
                // URLEncoder writes form encoding, so spaces become "+". The replacements turn "+"
                // into %20 and decode ! ' ( ) ~ back, e.g. "a b(1)" becomes "a%20b(1)". A null
                // referrer makes encode throw before any replacement.
                ref = URLEncoder.encode(ref, "UTF-8");
                ref = ref
                        .replaceAll("\\+", "%20")
                        .replaceAll("\\%21", "!")
                        .replaceAll("\\%27", "'")
                        .replaceAll("\\%28", "(")
                        .replaceAll("\\%29", ")")
                        .replaceAll("\\%7E", "~");
            } catch(UnsupportedEncodingException ex) {}
            params2.add("referrer="+ref);
        }
        return (String[]) params2.toArray(new String[params2.size()]);
    }


}
