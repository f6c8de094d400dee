/*
 * Runs each identity-check screen in turn against one replacement server and prints what each
 * hands back; there are no assertions, so only a thrown exception fails the run. Every screen is
 * opened through IdentityHost.open, which grants the permissions and installs the camera before
 * SuperActivity starts, and HostCamera.Shadow takes the camera's place through the class's Config.
 */
package start;

import android.content.Intent;

import com.lorritor.api.AuthBuilder;
import com.lorritor.component.LivingComponent;
import com.lorritor.component.OCRComponent;
import com.lorritor.component.VedioComponent;
import com.lorritor.module.IDResponse;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.FVSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import replacement.ReplacementServer;

/**
 * Start of the identity check: opens SuperActivity on each screen with input made for it (a card
 * under the camera, a card photo, a blinking face, a face on video, a name and ID number) and
 * prints the result that comes back to the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCamera.Shadow.class)
public class IdentityHostStart {

    @Test
    public void run() throws Exception {
        // The server is built with the card its OCR should report, and its URL goes into the
        // system property before any screen is opened.
        ReplacementServer server = new ReplacementServer(IdentityHost.card());
        System.setProperty("lorritor.server", server.baseUrl());

        SuperActivity scan = IdentityHost.open(new Intent().putExtra("component", new OCRComponent(true)));
        System.out.println("ID-card scan reached the confirmation: " + IdentityHost.scanCard(scan));
        System.out.println("confirm -> " + IdentityHost.confirm(scan, "张三"));

        // These are static fields, so they stay set for every screen opened after them in this
        // run, including the confirmation and liveness screens below.
        AuthBuilder.ISMANUALOCR = true;
        AuthBuilder.ID_NAME = null;
        SuperActivity manual = IdentityHost.open(new Intent().putExtra("component", new OCRComponent(false)));
        System.out.println("manual photos reached the confirmation: " + IdentityHost.photographCard(manual));
        System.out.println("confirm, edited name -> " + IdentityHost.confirm(manual, "张三丰"));

        IDResponse read = new IDResponse();
        read.id_name = "李四";
        read.id_number = "11010519491231002X";
        // This screen gets an already-read card in the result extra instead of a component; typing
        // an empty name gets a refusal, and the latest toast is printed to show it.
        SuperActivity confirm = IdentityHost.open(new Intent().putExtra("result", read));
        System.out.println("confirm, empty name -> " + IdentityHost.confirm(confirm, "")
                + ", toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        ArrayList<FVSdk.FVLivingType> blink = new ArrayList<>();
        blink.add(FVSdk.FVLivingType.FVLivingBlink);
        // One blink is asked for, as a list of one type. blinkingFace passes true for frames 0 to
        // 39 and after that only for even frames, so frame 41 gives false.
        SuperActivity live = IdentityHost.open(new Intent().putExtra("component", new LivingComponent(blink, 1, false)));
        System.out.println("liveness -> " + IdentityHost.live(live, IdentityHost::blinkingFace));

        SuperActivity video = IdentityHost.open(new Intent().putExtra("component", new VedioComponent("本人自愿办理此业务")));
        System.out.println("video proof -> " + IdentityHost.recordVideo(video));
        // The server is stopped only after every screen has used it.
        server.stop();
    }
}
