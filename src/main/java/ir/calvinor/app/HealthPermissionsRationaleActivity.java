/*
 * Builds a scrollable information screen entirely in code, with no layout resource. A title, a
 * long body text and a close button are stacked in a vertical LinearLayout laid out right to left,
 * inside a ScrollView. The button only finishes the activity.
 */
package ir.calvinor.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Explains how the app reads and uses Health Connect data. */
public class HealthPermissionsRationaleActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts 24 dp to pixels using the screen density, e.g. density 2.75 gives 66 px. The
        // same value pads the root and spaces the body.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Right-to-left direction aligns the child views with the right-to-left text.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("دسترسی سلامت در متابول");
        // setTextSize with one argument uses scaled pixels, so the title follows the user's font
        // scale.
        title.setTextSize(23);
        root.addView(title);

        TextView body = new TextView(this);
        body.setText(
            "متابول فقط با اجازه شما، قدم‌ها و بازه‌های خواب را از Health Connect می‌خواند تا در صفحه گام‌شمار و ثبت خواب نمایش دهد.\n\n" +
            "دسترسی قدم و خواب جداگانه درخواست می‌شود؛ دادن هرکدام اختیاری است. این اتصال اطلاعاتی در برنامه سلامت نمی‌نویسد و در پس‌زمینه داده نمی‌خواند.\n\n" +
            "پیش از ثبت در حساب متابول، نتیجه خوانده‌شده برای بررسی شما نمایش داده می‌شود. با تأیید ثبت، مقدار انتخابی به سرور متابول ارسال و در حساب شما ذخیره می‌شود.\n\n" +
            "برای لغو دسترسی، از تنظیمات Health Connect، مجوز متابول را بردارید. لغو مجوز، داده‌ای را که قبلاً در متابول ثبت کرده‌اید حذف نمی‌کند؛ برای درخواست حذف با پشتیبانی متابول تماس بگیرید.\n\n" +
            "داده ساعت ابتدا باید در برنامه سازنده و سپس Health Connect همگام شود. نبود داده یا پشتیبانی‌نکردن یک برند، به معنی خطای حسگر نیست.\n\n" +
            "این اطلاعات برای پیگیری شخصی است و تشخیص پزشکی نیست."
        );
        body.setTextSize(16);
        body.setPadding(0, padding, 0, padding);
        root.addView(body);

        Button close = new Button(this);
        close.setText("بازگشت");
        // Finishing returns to the screen that started this activity; nothing is saved.
        close.setOnClickListener(v -> finish());
        root.addView(close);

        // ScrollView accepts only one direct child, hence the single root layout.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }
}
