/*
 * Base fragment that builds its root view once, from a layout id or from getRootView, and keeps
 * returning that same view from onCreateView. Subclass setup runs once through init and
 * initListeners on the first onViewCreated. onStart and onStop, together with a flag for earlier
 * starts, tell first starts from restarts, which drives onRestart and a one-shot reload request.
 * It also tracks selection, offers title helpers over ids in the library layout, and routes menu
 * dialogs and activity launches through itself.
 */
package com.obtazo.library.abs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.ControllerInterface;
import com.obtazo.library.util.DestoryUtil;

public abstract class AbsFragment extends Fragment implements ControllerInterface {

    /**
     * 是否已经初始化
     */
    private boolean isInited;

    /**
     * Root view kept by the fragment across onCreateView calls; built in onAttach or onCreateView
     * and cleared only in onDestroy.
     */
    private View view;

    private boolean isFinishing;

    /**
     * True between onStart and onStop.
     */
    private boolean isStart;

    /**
     * Set by onSelect and cleared by onUnselect; nothing else in the fragment changes it.
     */
    private boolean isSelected;
    /**
     * 判断是否启动过
     * <p>
     * 该属性主要为了区别{@link #onStart()}方法是在添加还是重启时被调用
     */
    private boolean isRestart = false;

    /**
     * 再次启动时是否需要重新加载
     */
    protected boolean needReloadWhenRestart;

    public ViewGroup getViewGroup() {
        return (ViewGroup) super.getView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses a view built earlier, usually in onAttach; with no view yet and a null container
        // this returns null, and a getViewId of 0 falls back to getRootView.
        if (this.view == null && container != null) {
            if (getViewId() == 0)
                this.view = getRootView(container.getContext());
            else
                this.view = View.inflate(container.getContext(), getViewId(), null);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Building the view here, with the activity as context, lets findViewById work before
        // onCreateView runs.
        if (this.view == null) {

            if (getViewId() == 0) {
                this.view = getRootView(activity);
            } else {
                this.view = View.inflate(activity, getViewId(), null);
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The reload request waits for a start after the first and is consumed before onRestart
        // runs, so it fires once per setNeedReloadWhenRestart(true).
        if (needReloadWhenRestart && isRestart) {
            needReloadWhenRestart = false;
            reload();
        }
        isStart = true;
        // isRestart is read before it is set, so the first start only records that a start
        // happened and every later start calls onRestart.
        if (isRestart) {
            onRestart();
        } else {
            isRestart = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStart = false;
    }

    /**
     * 在{@link #onStart()}中被调用，首次启动时不调用，之后每次再启动时调用
     */
    public void onRestart() {
    }

    /**
     * 可以覆盖该方法实现重新加载数据
     */
    public void reload() {
    }

    public void checkPrompts() {
    }

    /**
     * 若子类需要改变默认的标题名，请重写该方法
     */
    protected void setTitle(String title) {
        // Expects the root view to contain a TextView with id txtTitle.
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(title);
    }

    protected void setTitle(int strId) {
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(strId);
    }

    protected void setBtnTitleRightText(String text) {
        // Same kind of lookup for btn_title_right; the cast to TextView also accepts a Button,
        // which extends it.
        TextView btn = (TextView) findViewById(R.id.btn_title_right);
        btn.setText(text);
    }

    protected void setBtnTitleRightText(int strId) {
        TextView btn = (TextView) findViewById(R.id.btn_title_right);
        btn.setText(strId);
    }

    protected void hideBtnTitleLeft() {
        findViewById(R.id.btn_title_left).setVisibility(View.GONE);
    }

    protected abstract void init();

    protected abstract void initListeners();

    /**
     * 当{@link #getViewId()}返回0时，通过该方法获取布局
     */
    protected View getRootView(Context context) {
        // Default returns null, so a subclass whose getViewId returns 0 must override this to get
        // any view.
        return null;
    }

    /**
     * 获取加入到容器内的布局id，需要继承AbsFragment的子类重写
     * 如果这里得到的值为0，将通过调用{@link #getRootView(Context)}来获取布局
     * 
     * @return 加入到容器内的布局id，如果为0，将通过调用{@link #getRootView(Context)}来获取布局
     */
    protected int getViewId() {
        return 0;
    }

    /**
     * 通过该方法查找视图
     * 
     * @return 找到的视图，当{@link #view}为null时返回null
     */
    protected View findViewById(int resId) {
        // Searches only inside the fragment's own root view, which is null after onDestroy.
        if (view != null)
            return view.findViewById(resId);
        return null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reports every context item as handled.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The flag outlives view recreation, so when the kept view is shown again init and
        // initListeners are not rerun.
        if (!isInited) {
            isInited = true;
            init();
            initListeners();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the kept view from its old parent lets onCreateView return it again, because a
        // view that still has a parent cannot be added to another container.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

    }

    /**
     * 当用户点击了手机上的后退键调用，如果用户点击了后退键，子类消费了该事件，请返回true，否则返回false
     */
    public boolean onBackPressed() {
        // Default does not consume the back press.
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marked finishing before the cleanup call and the view nulled after it, so findViewById
        // returns null from then on.
        isFinishing = true;
        DestoryUtil.onDestory(this);
        view = null;
    }

    public void stopFling() {
    }

    public boolean isFinishing() {
        return isFinishing;
    }

    public boolean isStart() {
        return isStart;
    }

    /**
     * 当前fragment在选中时的处理逻辑
     */
    public void onSelect() {
        this.isSelected = true;
    }

    /**
     * 当前fragment在未选中时的处理逻辑
     */
    public void onUnselect() {
        isSelected = false;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * 再次启动时是否需要重新加载数据
     * 
     * @param needReloadWhenRestart
     *            true: 需要 <br/>
     *            false: 不需要
     */
    public void setNeedReloadWhenRestart(boolean needReloadWhenRestart) {
        // The flag is consumed by the next start after the first one, not by the first start
        // itself.
        this.needReloadWhenRestart = needReloadWhenRestart;
    }

    /**
     * Shorter overloads default to position -1 and a cancelable dialog.
     */
    public void showMenuDialog(View v) {
        showMenuDialog(v, -1, true);
    }

    public void showMenuDialog(View v, int position) {
        showMenuDialog(v, position, true);
    }

    public void showMenuDialog(View v, boolean cancelable) {
        showMenuDialog(v, -1, cancelable);
    }

    public void showMenuDialog(View v, int position, boolean cancelable) {
        ContextMenuDialog menuDialog = new ContextMenuDialog(v, cancelable, this);
        // Position is set before onCreateMenuDialog so the hook can read it, and the dialog is
        // shown only after the hook has filled it.
        menuDialog.position = position;
        onCreateMenuDialog(menuDialog, v);
        menuDialog.show();
    }

    @Override
    public void onCreateMenuDialog(ContextMenuDialog dialog, View view) {

    }

    @Override
    public void onMemuDialogItemSelected(View view, CharSequence title, int groupId, int itemId,
            int position) {

    }

    @Override
    public void onMemuDialogCancel(View view) {

    }

    /**
     * 跳转页面
     */
    @Override
    public void startActivity(Intent intent) {
        // Launches through the host activity with request code -1, which Android treats as not
        // expecting a result; the fragment must be attached so getActivity is non-null.
        getActivity().startActivityFromFragment(this, intent, -1);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        // Results for requestCode come back through the host activity to this fragment's
        // onActivityResult.
        getActivity().startActivityFromFragment(this, intent, requestCode);
    }
}
