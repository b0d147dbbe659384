/*
 * Walks the quality-control screen. A serial number loads its tests; picking a test steps through
 * its questions with btnNextQuestion, and each answer is sent to the server and stored in
 * tblqcresults. The first test's questions come in a fixed order: a choice list, a number range, a
 * text and a photo. TO_THE_PHOTO replays the steps up to the photo question so later tests can
 * start there. serverGone turns the server off, then points the app's port setting at a local
 * socket that reads the request and closes without replying.
 */
package velrenia.pass.Stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velrenia.pass.Jobs;
import velrenia.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StockQualityControlTest {
    Phone phone;

    @After
    public void off() {
        phone.close();
    }

    //Job 24: serial -> its tests -> the four questions answered -> each answer stored -> "last question"
    @Test
    public void answerATest() throws Exception {
        phone = Jobs.login("stock", true, 1);
        String screen = phone.steps("tap btnQualityControl; type SQC_txtSerialNumber SN1001; tap SQC_btnCheckSerialNumber");
        // The serial's tests are listed as rows of SQC_testView, and the first one is opened
        // below.
        assertTrue(screen, screen.contains("[0] Drill inspection") && screen.contains("[1] Packaging check"));
        // Takes choice 0 for the first question and row 5 of the range list for the second.
        phone.steps("item SQC_testView 0; item SQC_AnswerList 0; tap btnNextQuestion; item SQC_AnswerList 5; tap btnNextQuestion");
        // The text answer is typed, then the photo step supplies a picture for the camera button
        // before notes are added.
        phone.steps("type SQC_txt_Answer fine; tap btnNextQuestion; tap SQC_btn_Take_Picture; photo; type SQC_answer_picture_notes plate");
        screen = phone.step("tap btnNextQuestion");
        // After the last question, the Next button is gone from the screen.
        assertTrue(screen, screen.contains("This was the last question for this Test") && !screen.contains("btnNextQuestion"));
        // coalesce picks whichever answer column is filled on each row, ordered by question. Row 5
        // of a range whose row 0 is 10 gives 15, followed by the text answer and the photo notes.
        assertEquals("111|15|fine|plate", Jobs.one(phone, "select listagg(coalesce(cast(answerref as varchar), answervalue, answertext), '|') within group (order by questionref)"
                + " from STOCK.tblqcresults where serial = 'SN1001' and testref = 1"));
        // The photo question's row (question 14) must carry non-empty photo bytes.
        assertEquals("1", Jobs.one(phone, "select count(*) from STOCK.tblqcresults where questionref = 14 and length(photo) > 0"));
    }

    //the four question types as the app parses them: 1 answer choices (4 fields each), 2 the range from..to-1, 3 a text, 4 a photo;
    //Next with no choice made is refused
    @Test
    public void questionTypes() {
        phone = Jobs.login("stock", true, 1);
        String screen = phone.steps("tap btnQualityControl; type SQC_txtSerialNumber SN1001; tap SQC_btnCheckSerialNumber; item SQC_testView 0");
        // The choice question shows its three answers as list rows and no text field.
        assertTrue(screen, screen.contains("Casing undamaged?") && screen.contains("SQC_AnswerList ListView 3 rows")
                && screen.contains("[0] Yes") && screen.contains("[1] Scratched") && screen.contains("[2] Broken") && !screen.contains("SQC_txt_Answer"));
        // Next is tapped with no row selected.
        screen = phone.step("tap btnNextQuestion");
        // The refusal keeps the same question on screen.
        assertTrue(screen, screen.contains("Select an answer") && screen.contains("Casing undamaged?"));
        screen = phone.steps("item SQC_AnswerList 2; tap btnNextQuestion");
        // The range question lists 21 rows starting at 10, that is, the values 10 through 30.
        assertTrue(screen, screen.contains("Torque reached (Nm)") && screen.contains("SQC_AnswerList ListView 21 rows") && screen.contains("[0] 10"));
        // Row 20 is the last one, the value 30.
        screen = phone.steps("item SQC_AnswerList 20; tap btnNextQuestion");
        assertTrue(screen, screen.contains("Remarks") && screen.contains("SQC_txt_Answer EditText") && !screen.contains("SQC_AnswerList"));
        // The text question is left empty here, and Next still moves on to the photo question.
        screen = phone.step("tap btnNextQuestion");
        assertTrue(screen, screen.contains("Photo of the serial plate") && screen.contains("SQC_btn_Take_Picture")
                && screen.contains("SQC_answer_picture_notes") && !screen.contains("SQC_txt_Answer"));
    }

    /**
     * Stops on the photo question: choice 0, range row 5, then Next on the empty text question.
     */
    private static final String TO_THE_PHOTO = "tap btnQualityControl; type SQC_txtSerialNumber SN1001; tap SQC_btnCheckSerialNumber; item SQC_testView 0;"
            + " item SQC_AnswerList 0; tap btnNextQuestion; item SQC_AnswerList 5; tap btnNextQuestion; tap btnNextQuestion";

    //full-size pictures: Next on the picture question before its photo is taken asks for the answer
    @Test
    public void pictureQuestionWithoutPhoto() {
        phone = Jobs.setup("stock", true);
        // Tab 3 of setup turns on full-size pictures before logging in as the user at list index
        // 1.
        phone.steps("nav navigation_setup; tab tabLayout 3; tap setup_camera_fullsize; back; tap btnLaunchStock; item RL_user_list 1; tap BL_btn_user_login");
        // Next is tapped on the photo question before any photo has been taken.
        String screen = phone.steps(TO_THE_PHOTO + "; tap btnNextQuestion");
        assertTrue(screen, screen.contains("Select an answer") && screen.contains("Photo of the serial plate"));
    }

    //no server for an answer, or a server hanging up without a reply: a message, and the progress bar goes
    @Test
    public void serverGone() throws Exception {
        phone = Jobs.login("stock", true, 1);
        // A photo is taken first, so only the server being off stops the answer.
        String screen = phone.steps(TO_THE_PHOTO + "; tap SQC_btn_Take_Picture; photo; server off; tap btnNextQuestion");
        // Besides the message, the progress bar must no longer be in the screen dump.
        assertTrue(screen, screen.contains("No connection to the server") && !screen.contains("SQC_progress"));
        // Port 0 lets the operating system choose a free port.
        try (ServerSocket hangUp = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = hangUp.accept()) {
                    // Reads at most one 4096-byte chunk of the request, then try-with-resources
                    // closes the socket, so the app gets no reply.
                    s.getInputStream().read(new byte[4096]);
                } catch (IOException e) {
                }
            }).start();
            // commit() writes the port setting synchronously, so the next request goes to the
            // hang-up socket.
            RuntimeEnvironment.getApplication().getSharedPreferences("pass_settings", 0).edit().putString("serverport", "" + hangUp.getLocalPort()).commit();
            // Checking the serial again sends a request to that socket.
            screen = phone.step("tap SQC_btnCheckSerialNumber");
            assertTrue(screen, screen.contains("No connection to the server"));
        }
    }
}
