/*
 * Shows a consent dialog whose body text carries four highlighted, tappable document titles, each
 * opening its page in an in-app H5 activity. The constructor inflates the layout, binds the views
 * and calls initData, which builds the spanned text and turns off cancelling. Callers then pick a
 * variant with setRepeat and get the button outcome through OnConfirmListener. The back key is
 * swallowed in onKeyDown, onKeyUp and onBackPressed, so the user cannot close the dialog with back
 * or an outside tap: confirm dismisses it, while cancel leaves closing to the listener.
 */
package com.lanletro.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lanletro.app.R;
import com.lanletro.app.webview.InKeH5Activity;
import com.lanletro.app.webview.model.InKeH5ActivityParams;

public class PrivacyPolicyDialog extends Dialog implements View.OnClickListener {
    protected TextView txt_title;
    protected TextView txt_content;
    protected TextView btn_confirm;
    protected TextView btn_cancle;
    protected TextView text_repeat;
    protected OnConfirmListener mOnConfirmListener;
    /**
     * Each of the four titles must appear verbatim inside content, because initData finds each one
     * there with indexOf to place its spans.
     */
    private String privacy1 = "《趣相爱用户协议》";
    private String privacy2 = "《趣相爱隐私政策》";
    private String privacy3 = "《个人信息收集清单》";
    private String privacy4 = "《第三方信息共享清单》";
    /**
     * Built by concatenating the title fields, so every title occurs in it; the surrounding
     * wording can change without breaking the spans as long as the four fields stay embedded.
     */
    private String content = "感谢您使用趣相爱，欢迎您点击查看" + privacy1 + "、" + privacy2 + "、" + privacy3 + "、" + privacy4 + "，如您同意，请点击“同意”并接受我们的服务，感谢您的信任！";

    public PrivacyPolicyDialog(Context context) {
        super(context, R.style.CommonDialog);
        // The layout must be set before any findViewById below, otherwise each lookup returns
        // null.
        setContentView(R.layout.dialog_privacy_tip);
        getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        // The owner activity is set only when the context is an Activity; with any other context
        // it stays unset.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        txt_title = findViewById(R.id.tv_title);
        txt_content = findViewById(R.id.txt_content_header);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans added
        // in initData.
        txt_content.setMovementMethod(LinkMovementMethod.getInstance());
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
        btn_cancle = findViewById(R.id.btn_cancle);
        btn_cancle.setOnClickListener(this);
        text_repeat = findViewById(R.id.text_repeat);
        // initData runs last because it writes into txt_content, which must already be bound.
        initData();
    }

    private void initData() {
        SpannableStringBuilder spannableString = new SpannableStringBuilder(content);
        // Each start comes from indexOf and each end is start plus title length, giving an
        // end-exclusive range. For example, the lead-in sentence before the first title is 16
        // characters and the title is 9, so its span covers 16 to 25; the second title follows one
        // separator later, at 26 to 35.
        int privacyIndex1 = content.indexOf(privacy1);
        int privacyIndex2 = privacyIndex1 + privacy1.length();

        int privacyIndex3 = content.indexOf(privacy2);
        int privacyIndex4 = privacyIndex3 + privacy2.length();

        int privacyIndex5 = content.indexOf(privacy3);
        int privacyIndex6 = privacyIndex5 + privacy3.length();

        int privacyIndex7 = content.indexOf(privacy4);
        int privacyIndex8 = privacyIndex7 + privacy4.length();

        // Each range needs its own span object, since attaching the same instance again would move
        // it rather than add a second copy.
        ForegroundColorSpan privacy_one = new ForegroundColorSpan(Color.parseColor("#FD6791"));
        ForegroundColorSpan privacy_two = new ForegroundColorSpan(Color.parseColor("#FD6791"));
        ForegroundColorSpan privacy_three = new ForegroundColorSpan(Color.parseColor("#FD6791"));
        ForegroundColorSpan privacy_four = new ForegroundColorSpan(Color.parseColor("#FD6791"));

        spannableString.setSpan(privacy_one, privacyIndex1, privacyIndex2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacy_two, privacyIndex3, privacyIndex4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacy_three, privacyIndex5, privacyIndex6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacy_four, privacyIndex7, privacyIndex8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // ClickableSpan's default drawing applies the link color and an underline. Overriding
        // updateDrawState without calling super keeps the ForegroundColorSpan color on the same
        // range and leaves the text without underline.
        ClickableSpan privacySpan1 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openWeb("https://h5.example/protocol/service.html", "趣相爱用户协议");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan privacySpan2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openWeb("https://h5.example/protocol/privacy.html", "趣相爱隐私政策");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan privacySpan3 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openWeb("https://h5.example/protocol/privacy-list.html", "个人信息收集清单");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan privacySpan4 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openWeb("https://h5.example/protocol/a50ad-4lmig.html", "第三方信息共享清单");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        // The clickable spans use exactly the ranges of the color spans, so the colored text and
        // the tappable text are the same.
        spannableString.setSpan(privacySpan1, privacyIndex1, privacyIndex2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacySpan2, privacyIndex3, privacyIndex4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacySpan3, privacyIndex5, privacyIndex6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacySpan4, privacyIndex7, privacyIndex8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt_content.setText(spannableString);
        // A fully transparent highlight hides the background the TextView draws over a link while
        // it is pressed.
        txt_content.setHighlightColor(Color.parseColor("#00000000"));

        // Together with the key overrides below, these stop the dialog from closing through back
        // or an outside tap.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void openWeb(String url, String title) {
        // The page is started from the dialog's own context, and nothing here dismisses the
        // dialog, so it is still showing when the user comes back.
        InKeH5ActivityParams params = new InKeH5ActivityParams();
        params.url = url;
        params.needShowNativeTitleBar = true;
        params.title = title;
        // 全面屏沉浸
        params.fitSystemUI = true;
        InKeH5Activity.openLink(getContext(), params);
    }

    /**
     * 弹框标识 1弹1      2弹2
     */
    public void setRepeat(int type) {
        // Type 1 shows the extra text_repeat line with a softer cancel label, and type 2 hides it
        // and labels cancel as disagree-and-exit. Any other value leaves the views as the layout
        // set them.
        if (type == 1) {
            btn_cancle.setText("再想想");
            text_repeat.setVisibility(View.VISIBLE);
        } else if (type == 2) {
            btn_cancle.setText("不同意并退出");
            text_repeat.setVisibility(View.GONE);
        }
    }

    /**
     * Only one listener is held, and a later call replaces it. With null, confirm becomes a plain
     * dismiss and cancel does nothing.
     */
    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.mOnConfirmListener = onConfirmListener;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Confirm dismisses first and then notifies, so onConfirm receives a dialog that is
        // already closing.
        if (id == R.id.btn_confirm) {
            if (mOnConfirmListener != null) {
                dismiss();
                mOnConfirmListener.onConfirm(this);
            } else {
                dismiss();
            }
        }
        // Cancel does not dismiss here; the listener decides whether to close the dialog, exit, or
        // keep it and switch it with setRepeat.
        if (id == R.id.btn_cancle) {
            if (mOnConfirmListener != null) {
                mOnConfirmListener.onCancel(this);
            }
        }
    }

    /**
     * Returning true for back consumes both the press and the release, so Dialog's default back
     * handling, which would call onBackPressed and cancel, never starts.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 按了返回键，但Dialog不消失；
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 监听到用户抬起返回键，将其拦截
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 不执行父类点击事件
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 屏蔽返回键，弹框不可通过返回键关闭
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Both callbacks receive this dialog, so a listener can dismiss or reconfigure it without
     * keeping its own reference.
     */
    public interface OnConfirmListener {
        void onConfirm(Dialog dialog);

        void onCancel(Dialog dialog);
    }
}
