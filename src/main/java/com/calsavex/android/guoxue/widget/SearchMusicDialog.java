/*
 * A numeric keypad dialog that builds a track number from tagged on-screen views or hardware digit
 * keys, then looks it up through MusicManager. A found item is played, recorded as played and the
 * dialog is dismissed, and MusicPlayActivity is started unless it is already the top activity. A
 * lookup that finds nothing shows an error toast and leaves the dialog open. The views are looked
 * up in onCreate, and every handler works on the same EditText.
 */
package com.calsavex.android.guoxue.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calsavex.android.guoxue.MusicPlayActivity;
import com.calsavex.android.guoxue.R;
import com.calsavex.android.guoxue.manager.MusicManager;
import com.calsavex.android.guoxue.utils.AppUtils;
import com.obtazo.library.util.ToastUtil;

public class SearchMusicDialog extends Dialog implements View.OnClickListener {

    private EditText mEtTrackNumber;
    private View mVwPasswordDel;
    private ViewGroup mGlNumbers;


    public SearchMusicDialog(Context context) {
        super(context, R.style.alert_dialog2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_search_layout);
        mEtTrackNumber = (EditText) findViewById(R.id.et_track_number);
        mVwPasswordDel = findViewById(R.id.vw_password_del);
        mGlNumbers = (ViewGroup) findViewById(R.id.gl_numbers);
        initListener();
    }

    private void initListener(){
        mEtTrackNumber.setOnClickListener(null);
        mVwPasswordDel.setOnClickListener(this);
        findViewById(R.id.vw_parents_panel_ok).setOnClickListener(this);
        // Only children that carry a tag get the digit listener; untagged children, such as
        // spacers or other buttons, get no listener from this loop.
        for(int i = 0; i < mGlNumbers.getChildCount(); i ++){
            if(mGlNumbers.getChildAt(i).getTag() != null) {
                mGlNumbers.getChildAt(i).setOnClickListener(numbersOnClick);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.vw_password_del:
                del();
                break;
            case R.id.vw_parents_panel_ok:
                searchMusic();
                break;
        }
    }

    private View.OnClickListener numbersOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getTag() != null){
                // The tag is cast to CharSequence, so a tagged child must hold text such as "7";
                // with the field at "12" this gives "127".
                mEtTrackNumber.append((CharSequence) v.getTag());
            }
        }
    };

    private void del(){
        String trackNumber = mEtTrackNumber.getText().toString();
        // An empty field is left alone, which keeps substring from being called with an end index
        // of -1; otherwise one trailing character is dropped, as in "127" to "12".
        if(!TextUtils.isEmpty(trackNumber)){
            mEtTrackNumber.setText(trackNumber.substring(0, trackNumber.length()-1));
        }
    }

    /**
     * Keys 0-9 append a digit, DEL deletes one character and DPAD_CENTER searches; the event is
     * still passed to super in every case, so it is not marked as consumed here.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                add(0);
                break;
            case KeyEvent.KEYCODE_1:
                add(1);
                break;
            case KeyEvent.KEYCODE_2:
                add(2);
                break;
            case KeyEvent.KEYCODE_3:
                add(3);
                break;
            case KeyEvent.KEYCODE_4:
                add(4);
                break;
            case KeyEvent.KEYCODE_5:
                add(5);
                break;
            case KeyEvent.KEYCODE_6:
                add(6);
                break;
            case KeyEvent.KEYCODE_7:
                add(7);
                break;
            case KeyEvent.KEYCODE_8:
                add(8);
                break;
            case KeyEvent.KEYCODE_9:
                add(9);
                break;
            case KeyEvent.KEYCODE_DEL:
                del();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                searchMusic();
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void add(int number){
        // The whole text is rewritten rather than appended, so "12" with number 5 becomes "125".
        String trackNumber = mEtTrackNumber.getText().toString() + String.valueOf(number);
        mEtTrackNumber.setText(trackNumber);
    }

    private void searchMusic(){
        // The input is trimmed, and nothing happens when it is empty or when MusicManager has no
        // instance.
        String trackNumber = mEtTrackNumber.getText().toString().trim();
        if(!TextUtils.isEmpty(trackNumber) && MusicManager.getInstanse() != null){
            MediaBrowserCompat.MediaItem mediaItem = MusicManager.getInstanse().searchMusicByTrackNumber(trackNumber);
            if(mediaItem != null) {
                MusicManager.getInstanse().playMusic(mediaItem.getMediaId());
                MusicManager.getInstanse().addPlayedMediaItem(mediaItem);
                // The play screen is opened only when a top activity exists and it is not
                // MusicPlayActivity, so a dialog shown over that screen just dismisses.
                if(AppUtils.getTopActivity() != null && !(AppUtils.getTopActivity() instanceof MusicPlayActivity)){
                    getContext().startActivity(new Intent(getContext(), MusicPlayActivity.class));
                }
                dismiss();
            }else{
                ToastUtil.showErrorToast("未找到歌曲");
            }
        }
    }
}
