/*
 * Pairs a pager page's title or argument bundle with a callback that builds its fragment; each
 * constructor sets only one of title and args.
 */
package mobile9.adapter.model;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class PagerItem {

    public String mTitle;
    public Bundle mArgs;
    public Callback mCallback;

    public interface Callback {
        Fragment onGetFragment(Bundle args);
    }

    public PagerItem(String title, Callback callback){
        mTitle = title;
        mCallback = callback;
    }

    public PagerItem(Bundle args, Callback callback){
        mArgs = args;
        mCallback = callback;
    }

    public Fragment getFragment(Bundle args){
        return mCallback.onGetFragment(args);
    }

    public String getTitle(){
        return mTitle;
    }

    /**
     * When the title constructor was used, args are null, so a fresh empty Bundle is passed and
     * the callback never gets null here.
     */
    public Fragment getFragment(){
        return mArgs == null ? getFragment(new Bundle()) : mCallback.onGetFragment(mArgs);
    }
}
