package ibox.pro.sdk.external.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ibox.pro.sdk.external.PaymentController;
import standin.PaymentServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureViewTest {
    private SignatureView view;

    @Before
    public void layOut() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        view = new SignatureView(RuntimeEnvironment.getApplication());
        parent.addView(view, new FrameLayout.LayoutParams(400, 200));
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 200);
    }

    @Test
    public void strokesBecomeAPngOfWhatWasDrawnThatAdjustSends() throws Exception {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        for (int i = 1; i <= 30; i++)
            view.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 50 + 10 * i, 100 + (i % 2) * 20, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 350, 100, 0));

        byte[] png = view.getBitmapByteArray();
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        Bitmap drawn = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(400, drawn.getWidth());
        assertNotEquals(0, drawn.getPixel(200, 100) | drawn.getPixel(200, 110) | drawn.getPixel(200, 120) | drawn.getPixel(205, 110));
        assertEquals(0, drawn.getPixel(200, 20));
        assertTrue(png.length > 100);

        PaymentServer server = new PaymentServer("cashier@shop.example", "s3cret");
        System.setProperty("ibox.pro.sdk.external.dispatchServers", server.url());
        PaymentController controller = PaymentController.getInstance();
        controller.setCredentials("cashier@shop.example", "s3cret");
        String id = server.addCashPayment(10, "Signed");
        assertTrue(controller.adjust(RuntimeEnvironment.getApplication(), id, null, null, png).isValid());
        assertArrayEquals(png, server.lastFiles.get("Sign"));
        server.stop();
    }

    @Test
    public void aStrokeIsDrawnUpToWhereTheFingerLifts() {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 40, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 60, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 80, 100, 0));
        assertNotEquals(0, view.getBitmap().getPixel(70, 100));
    }

    @Test
    public void aSetColourInksTheStrokesAfterIt() {
        view.setColor(0xFFFF0000);
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(0xFFFF0000, view.getBitmap().getPixel(100, 100));
    }
}
