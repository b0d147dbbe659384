/*
 * Runs a stock quality-control check on an Android screen. The user enters or scans a serial
 * number, and the server returns the tests for it. Picking a test fetches its questions, and each
 * answer is sent back before the next question appears. Every exchange goes through sendMessage,
 * which opens a fresh TCP connection on a worker thread, writes one framed MACRO request, reads a
 * single reply line and hands it to the UI thread. That reply is parsed according to
 * CurrentCommand, which each handler sets just before sending. A question's type picks its answer
 * widget: a server-supplied choice list, a numeric range, free text or a photo with notes.
 */
package velrenia.pass.Stock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import velrenia.pass.Helpers.IntentHelperFunctions;
import velrenia.pass.Helpers.KeyboardUtils;
import velrenia.pass.Helpers.LocalStorageFunctions;
import velrenia.pass.Helpers.TranslationFunctions;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import velrenia.pass.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the whole session state in fields shared by the click handlers, the broadcast receiver and
 * the network callbacks. The socket code in sendMessage runs on a worker thread but touches these
 * fields only inside runnables posted back to the UI thread.
 */
public class StockQualityControl extends AppCompatActivity {
    /**
     * WhichLogin names the current application and is used as the prefix of the setting key that
     * stores the logged-in user.
     */
    private String WhichLogin;
    private String CurrentUser;
    /**
     * Id of the test picked from the list; it is sent as P5 with every answer.
     */
    private String CurrentTest;
    /**
     * Set to gettests, getquestions or sendanswer right before each send, and read by the reply
     * handler to choose how to parse the reply. A send started before the previous reply arrives
     * makes that earlier reply be parsed as the newer command.
     */
    private String CurrentCommand;
    /**
     * Parallel lists: position i of the displayed names matches position i of the ids, which is
     * how a clicked row is turned into a test id.
     */
    private List<String> test_array_list = new ArrayList<>();
    private List<String> test_array_id_list = new ArrayList<>();
    /**
     * One raw semicolon-separated record per question, parsed again by displayQuestion each time
     * it is shown.
     */
    private List<String> question_array_list = new ArrayList<>();
    /**
     * Parallel answer text and id lists behind the answer list; answerAdapter wraps
     * answer_array_list itself, so refilling it and setting the adapter again shows the new
     * answers.
     */
    private List<String> answer_array_list = new ArrayList<>();
    private List<String> answer_array_id_list = new ArrayList<>();

    private TextView txt_SQC_Question;

    /**
     * QuestionRef is field 0 of the shown question record and is sent as P2. CurrentQuestionType
     * is field 2, with 1 meaning a choice list, 2 a numeric range, 3 free text and 4 a photo.
     */
    private Integer QuestionRef;
    private Integer CurrentQuestionType;
    /**
     * QuestionIndex points at the question being answered and is advanced before the answer is
     * sent, so after a successful reply it already names the next question. AnswerIndex is -1
     * until a row is picked or a text or photo question sets it to 0.
     */
    private Integer QuestionIndex;
    private Integer AnswerIndex;

    private ProgressBar ptr_ProgressBar;
    private ListView ptr_TestList;
    private TextView ptr_lbl_TestList;

    private EditText ptr_SQC_txt_Answer;
    private ListView ptr_SQC_AnswerList;

    private Button btn_NextQuestion;

    private ArrayAdapter<String> arrayAdapter;
    private ArrayAdapter<String> answerAdapter;

    private EditText ptr_txtSerialNumber;

    /**
     * Scanner mode from settings. With camera (the default) the scan button is shown, with intent
     * scanner broadcasts are received, and with hid the button is hidden so a keyboard-style
     * scanner types into the field. ProcessScanData gates the receiver so only one broadcast is
     * handled at a time.
     */
    private String BarcodeScanner;
    private Boolean ProcessScanData = false;

    /**
     * Counts live instances across the process. onCreate increments it and onDestroy decrements
     * it, so a second concurrent instance finishes itself while the count stays balanced.
     */
    public static AtomicInteger activitiesLaunched  = new AtomicInteger(0);

    private Button ptr_SQC_btn_take_picture;
    /**
     * Request code for the camera intent, matched in onActivityResult.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    private ImageView ptr_SQC_answer_picture;
    private EditText ptr_SQC_answer_picture_notes;
    /**
     * Absolute path of the temp file the full-size camera photo is written to; createImageFile
     * sets it, and both the preview and the upload read it.
     */
    String currentPhotoPath;

    /**
     * ImageType thumbnail uses the small bitmap the camera returns, and any other value uses a
     * full-size file. ImageSize is the decode sample factor and ImageQuality the JPEG quality,
     * both used only when sending a full-size photo.
     */
    private String ImageType;
    private int ImageSize;
    private int ImageQuality;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The increment runs on every creation. If another instance is already live, this one is
        // finished, but the rest of onCreate still runs and onDestroy later decrements, keeping
        // the counter correct.
        if (activitiesLaunched.incrementAndGet() > 1) { finish();}

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_quality_control);

        // The user key is built from the current application name, so each application keeps its
        // own logged-in user.
        WhichLogin = LocalStorageFunctions.GetStringSetting(this, "current_application", "");
        CurrentUser = LocalStorageFunctions.GetStringSetting(this, WhichLogin+"_user", "");

        setTitle(TranslationFunctions.TL(this, "Quality Control", false) + CurrentUser);

        // Translate the activity
        View decorView = getWindow().getDecorView();
        // Translates the texts of all views under the window's root view.
        TranslationFunctions.TranslateActivity(this, decorView);

        // Serial Number
        this.ptr_txtSerialNumber = findViewById(R.id.SQC_txtSerialNumber);

        // Test List
        this.ptr_TestList = findViewById(R.id.SQC_testView);
        this.ptr_TestList.setClickable(true);
        // Clicking a test stores its id and asks the server for that test's questions. The row
        // position can index test_array_id_list because both lists were filled in the same order.
        this.ptr_TestList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3){
                String value = (String)ptr_TestList.getItemAtPosition(arg2);
                Toast.makeText(getApplicationContext(), value,
                        Toast.LENGTH_SHORT).show();
                CurrentTest = test_array_id_list.get(arg2);

                // Get the questions for the test after it has been selected
                String data_to_send = "<MACRO><N>STOCK_QC_QUESTIONS</N>"+
                        "<P1>"+ test_array_id_list.get(arg2)+"</P1></MACRO>[EOM]\r";

                // Set before sendMessage so the reply is parsed as a question list.
                CurrentCommand  = "getquestions";
                sendMessage(data_to_send.getBytes(StandardCharsets.US_ASCII));
            }
        });

        this.ptr_lbl_TestList = findViewById(R.id.SQC_lbl_TestList);
        // The adapter wraps test_array_list itself, so refilling that list and setting the adapter
        // again shows the new tests.
        this.arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, this.test_array_list);

        // Question
        this.txt_SQC_Question = findViewById(R.id.SQC_txt_Question);

        // Answer
        this.ptr_SQC_txt_Answer = findViewById(R.id.SQC_txt_Answer);

        // Answer (combo)
        this.ptr_SQC_AnswerList = findViewById(R.id.SQC_AnswerList);
        this.ptr_SQC_AnswerList.setClickable(true);
        // Records only the position; the answer id and text are read from the parallel lists when
        // Next is pressed.
        this.ptr_SQC_AnswerList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3){
                AnswerIndex = arg2;
            }
        });
        this.answerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, this.answer_array_list);

        // Next question
        this.btn_NextQuestion = findViewById(R.id.btnNextQuestion);

        // Answer photo
        this.ptr_SQC_answer_picture = findViewById(R.id.SQC_answer_picture);
        this.ptr_SQC_answer_picture_notes = findViewById(R.id.SQC_answer_picture_notes);
        this.ptr_SQC_btn_take_picture = findViewById(R.id.SQC_btn_Take_Picture);

        this.ptr_ProgressBar = findViewById(R.id.SQC_progress);

        // Same settings file that sendMessage reads the server address from.
        SharedPreferences pref_settings = this.getSharedPreferences("pass_settings", MODE_PRIVATE);
        this.BarcodeScanner = pref_settings.getString("barcode_scanner", "camera");

        this.ImageType = pref_settings.getString("image_type", "thumbnail");

        this.ImageSize = 1;
        // getInt throws if the setting is stored with another type, and the catch keeps the
        // default of 1. Values above 8 are also reset to 1.
        try {
            this.ImageSize = pref_settings.getInt("image_size_reduction", 1);
        } catch (Exception ex) {}
        if (this.ImageSize > 8) { this.ImageSize = 1;}

        // Quality is clamped to 30..100, e.g. 20 becomes 30 and 150 becomes 100.
        this.ImageQuality = pref_settings.getInt("image_quality", 100);
        if (this.ImageQuality > 100) { this.ImageQuality = 100; }
        if (this.ImageQuality < 30) { this.ImageQuality = 30; }

        // Both intent and hid modes hide the camera scan button. Only intent mode registers a
        // receiver, and onDestroy unregisters under the same condition, so registration and
        // removal stay paired.
        if(this.BarcodeScanner.equals("intent") || this.BarcodeScanner.equals("hid")) {
            ImageButton button_scan_btn_SerialNumber = findViewById(R.id.btnScanSerialNumber);
            button_scan_btn_SerialNumber.setVisibility(View.GONE);

            if (this.BarcodeScanner.equals("intent")) {
                IntentFilter SerialNumberIntentFilter = new IntentHelperFunctions().CreateBarcodeScannerIntentFilter();
                registerReceiver(StockQCBroadCastReceiver, SerialNumberIntentFilter);
                // Scans are accepted only once the receiver is registered.
                this.ProcessScanData = true;
            }
        }

        // Starts with the serial field focused, because the receiver fills the field only when it
        // has focus.
        this.ptr_txtSerialNumber.requestFocus();
    }

    /**
     * Launches the ZXing scanner; its result comes back to onActivityResult under
     * IntentIntegrator.REQUEST_CODE.
     */
    public void btnScanSerialNumber_Click(View view) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    /**
     * Checks that the shown question has an answer, advances QuestionIndex, then builds and sends
     * a STOCK_QC_ANSWER message; the next question appears only when the server replies OK. P1 is
     * the serial, P2 the question ref, P3 the chosen answer id or 0, P4 the answer text, notes or
     * typed text, P5 the test id, P6 the chosen number or 0, and P7 the JPEG for photo questions.
     */
    public void btnNextQuestion_Click(View view) {
        boolean CanSend = true;

        // A picture question is answered once its photo is shown
        if (this.CurrentQuestionType == 3 || (this.CurrentQuestionType == 4 && this.ptr_SQC_answer_picture.getDrawable() != null)) {
            this.AnswerIndex = 0;
        }

        // A value of -1 here means no row was picked for a list question, or no photo is shown yet
        // for a photo question, so nothing is sent.
        if (this.AnswerIndex < 0 ) {
            CanSend = false;
            Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(this, "Select an answer", false), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -50);
            toast.show();
        }

        if (CanSend) {
            // Advanced before sending. With three questions, answering index 2 makes it 3, which
            // equals the size, so the form is hidden here and the OK reply shows nothing further.
            this.QuestionIndex = this.QuestionIndex + 1;
            if (this.QuestionIndex >= question_array_list.size()) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        TranslationFunctions.TL(this, "This was the last question for this Test",false ), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, -50);
                toast.show();

                this.ptr_lbl_TestList.setVisibility(View.INVISIBLE);
                this.ptr_TestList.setVisibility(View.INVISIBLE);
                this.txt_SQC_Question.setVisibility(View.INVISIBLE);
                this.ptr_SQC_txt_Answer.setVisibility(View.INVISIBLE);
                this.ptr_SQC_AnswerList.setVisibility(View.INVISIBLE);
                this.btn_NextQuestion.setVisibility(View.INVISIBLE);

                this.ptr_SQC_answer_picture.setVisibility(View.INVISIBLE);
                this.ptr_SQC_answer_picture_notes.setVisibility(View.INVISIBLE);
                this.ptr_SQC_btn_take_picture.setVisibility(View.INVISIBLE);
            }

            String data_to_send = "<MACRO><N>STOCK_QC_ANSWER</N>"+
                    "<P1>"+this.ptr_txtSerialNumber.getText().toString().replace("\n","").trim()+"</P1>";

            data_to_send = data_to_send + "<P2>"+ this.QuestionRef + "</P2>";

            // For a type 1 question AnswerIndex indexes both lists, putting the server id in P3
            // and the text in P4; picking the second row sends the id and text at position 1.
            if (this.CurrentQuestionType == 1) {
                data_to_send = data_to_send + "<P3>"+this.answer_array_id_list.get(this.AnswerIndex)+"</P3>";
            } else {
                data_to_send = data_to_send + "<P3>0</P3>";
            }

            if (this.CurrentQuestionType == 1 || this.CurrentQuestionType == 2) {
                data_to_send = data_to_send + "<P4>"+this.answer_array_list.get(this.AnswerIndex)+"</P4>";
            } else {
                if (this.CurrentQuestionType == 4) {
                    data_to_send = data_to_send + "<P4>"+this.ptr_SQC_answer_picture_notes.getText().toString().replace("\n","").trim()+"</P4>";
                } else {
                    data_to_send = data_to_send + "<P4>" + this.ptr_SQC_txt_Answer.getText().toString().replace("\n", "").trim() + "</P4>";
                }
            }

            data_to_send = data_to_send + "<P5>" + this.CurrentTest + "</P5>";

            // For a range question the chosen number appears in both P4 and P6, since its id and
            // text lists hold the same values.
            if (this.CurrentQuestionType == 2) {
                data_to_send = data_to_send + "<P6>"+ this.answer_array_list.get(this.AnswerIndex)+"</P6>";
            } else {
                data_to_send = data_to_send + "<P6>0</P6>";
            }

            byte[] uint8_data_to_send;
            // Text-only messages end with [EOM] and a carriage return. The photo message is
            // assembled as bytes so the binary JPEG can sit inside P7.
            if (this.CurrentQuestionType != 4 ) {
                data_to_send = data_to_send + "</MACRO>[EOM]\r";
                uint8_data_to_send = data_to_send.getBytes(StandardCharsets.US_ASCII);
            } else {
                byte[] StartMessage = data_to_send.getBytes(StandardCharsets.US_ASCII);

                this.ptr_SQC_answer_picture.invalidate();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Thumbnail mode re-encodes the bitmap shown in the preview at full quality. The
                // other mode decodes the saved file again, scaled down by ImageSize, and encodes
                // it at ImageQuality; ImageSize 2 halves the width and height.
                if (this.ImageType.equals("thumbnail")) {
                    BitmapDrawable drawable = (BitmapDrawable) this.ptr_SQC_answer_picture.getDrawable();
                    Bitmap bitmap = drawable.getBitmap();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                } else {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = false;
                    opt.inSampleSize = this.ImageSize;
                    opt.inPurgeable = true;

                    Bitmap bitmap = BitmapFactory.decodeFile(this.currentPhotoPath, opt);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, this.ImageQuality, stream);
                }

                byte[] PictureData = "<P7>".getBytes();
                byte[] byteArray = stream.toByteArray();
                byte[] PictureData2 = "</P7></MACRO>[EOM]".getBytes();
                byte[] EndMessage = {13};

                // The buffer holds the header, <P7>, the JPEG, the closing tags, and then byte 13,
                // the same carriage return that ends text messages. Each arraycopy starts at the
                // sum of the lengths before it, so with a 100-byte header the JPEG starts at
                // offset 104.
                uint8_data_to_send = new byte[StartMessage.length+PictureData.length+byteArray.length+PictureData2.length+EndMessage.length];

                System.arraycopy(StartMessage,0,uint8_data_to_send,0,StartMessage.length);
                System.arraycopy(PictureData,0,uint8_data_to_send,StartMessage.length,PictureData.length);
                System.arraycopy(byteArray,0,uint8_data_to_send,StartMessage.length+PictureData.length,byteArray.length);
                System.arraycopy(PictureData2,0,uint8_data_to_send,StartMessage.length+PictureData.length+byteArray.length,PictureData2.length);
                System.arraycopy(EndMessage,0,uint8_data_to_send,StartMessage.length+PictureData.length+byteArray.length+PictureData2.length,EndMessage.length);

                // Only photo uploads show the progress bar; every reply path in sendMessage hides
                // it again.
                this.ptr_ProgressBar.setVisibility(View.VISIBLE);
            }

            CurrentCommand  = "sendanswer";
            sendMessage(uint8_data_to_send);
        }
    }

    /**
     * Starts the camera only if some app can handle the capture intent; otherwise the tap does
     * nothing. In thumbnail mode no output file is given, so the camera returns a small bitmap in
     * the result. In the other mode the photo is written to a new temp file shared through
     * FileProvider.
     */
    public void btnTakePicture(View view) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            if (this.ImageType.equals("thumbnail")) {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } else {
                // Create the File where the photo should go
                File photoFile = null;
                // If the file cannot be created, the exception is dropped, photoFile stays null
                // and no camera is started.
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // getUriForFile needs a FileProvider registered under this authority; the
                    // camera app then writes the photo through the returned content URI.
                    Uri photoUri = FileProvider.getUriForFile(this,
                            "com.example.android.provider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        }
    }

    /**
     * Creates an empty, uniquely named JPEG file in the app's external pictures directory and
     * remembers its path. createTempFile adds its own digits between the timestamp prefix and
     * .jpg, so two calls in the same second still get different files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path of the full-size photo
        this.currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    protected void onDestroy() {
        // Unregisters only in intent mode, the only mode in which onCreate registered the
        // receiver.
        if (this.BarcodeScanner.equals("intent")) {
            unregisterReceiver(this.StockQCBroadCastReceiver);
        }

        activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }

    /**
     * Handles scanner broadcasts in intent mode. It logs every extra key, and if the intent
     * carries a barcode it writes it into the serial field with a confirmation sound, but only
     * while that field has focus. ProcessScanData is cleared while one scan is handled and set
     * again afterwards, also after an exception, so the next scan is accepted.
     */
    private BroadcastReceiver StockQCBroadCastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            for (String key : intent.getExtras().keySet()) {
                Log.v("Scan LOG", key);
            }

            if (IntentHelperFunctions.isBarcodeIntent(intent) && ProcessScanData) {
                ProcessScanData = false;
                try {
                    String SerialNumber = IntentHelperFunctions.GetBarcodeFromIntent(intent);

                    if(ptr_txtSerialNumber.hasFocus()) {
                        IntentHelperFunctions.PlayValidScan(StockQualityControl.this);
                        ptr_txtSerialNumber.setText(SerialNumber);
                    }

                    ProcessScanData = true;
                } catch (Exception ex) { ProcessScanData = true; }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the ZXing request, parseActivityResult turns the result into an IntentResult, and
        // its contents go straight into the serial field.
        if(requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result =  IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                this.ptr_txtSerialNumber.setText(result.getContents());
            }
        }

        // A cancelled capture leaves the preview unchanged, so a photo question stays unanswered.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // In thumbnail mode the bitmap arrives in the data extra; it is shown and also written
            // as a JPEG to a file named by LocalStorageFunctions, and a write failure is only
            // logged.
            if (this.ImageType.equals("thumbnail")) {
                Bundle extras = data.getExtras();
                Bitmap imageBitmap = (Bitmap) extras.get("data");

                this.ptr_SQC_answer_picture.setImageBitmap(imageBitmap);

                String filename = LocalStorageFunctions.getFullFileName("stock", "SQC", "jpg");
                try (FileOutputStream out = new FileOutputStream(filename)) {
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Get the dimensions of the View
                int targetW = this.ptr_SQC_answer_picture.getWidth();
                int targetH = this.ptr_SQC_answer_picture.getHeight();

                // Get the dimensions of the bitmap
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
                int photoW = bmOptions.outWidth;
                int photoH = bmOptions.outHeight;

                // Determine how much to scale down the image
                int scaleFactor = Math.max(1, Math.min(photoW / targetW, photoH / targetH));

                // Decode the image file into a Bitmap sized to fill the view
                bmOptions.inJustDecodeBounds = false;
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inPurgeable = true;

                Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
                this.ptr_SQC_answer_picture.setImageBitmap(bitmap);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes the serial number, trimmed and without newlines, and sends it as P2 of a
     * STOCK_QC_TESTS request after hiding the test list and any question left from a previous run.
     * A blank value only shows a prompt and refocuses the field.
     */
    public void btnCheckSerialnumber(View view) {
        // Get the value of the serial number
        String data_to_send = this.ptr_txtSerialNumber.getText().toString().replace("\n","").trim();

        if(data_to_send.trim().length() == 0)  {
            Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(this, "Enter Serial Number", false), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, -50);
            toast.show();

            this.ptr_txtSerialNumber.requestFocus();
            return;
        }

        this.ptr_lbl_TestList.setVisibility(View.INVISIBLE);
        this.ptr_TestList.setVisibility(View.INVISIBLE);
        this.txt_SQC_Question.setVisibility(View.INVISIBLE);
        this.ptr_SQC_txt_Answer.setVisibility(View.INVISIBLE);
        this.ptr_SQC_AnswerList.setVisibility(View.INVISIBLE);
        this.btn_NextQuestion.setVisibility(View.INVISIBLE);

        this.ptr_SQC_answer_picture.setVisibility(View.INVISIBLE);
        this.ptr_SQC_answer_picture_notes.setVisibility(View.INVISIBLE);
        this.ptr_SQC_btn_take_picture.setVisibility(View.INVISIBLE);

        String data_to_send_1 = "<MACRO><N>STOCK_QC_TESTS</N>"+
            "<P1></P1>"+
            "<P2>"+data_to_send+"</P2>"+
            "</MACRO>[EOM]\r";

        this.CurrentCommand  = "gettests";
        sendMessage(data_to_send_1.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Splits one question record on semicolons: field 0 is the reference, 1 the text and 2 the
     * type. It shows the widgets for that type, refills the answer lists for types 1 and 2, and
     * resets AnswerIndex to -1 so a fresh answer is needed.
     */
    private void displayQuestion(Integer QuestionToDisplay) {
        String[] ActualDividerSplit = question_array_list.get(QuestionToDisplay).split(";");

        this.QuestionRef = Integer.parseInt(ActualDividerSplit[0]);
        this.txt_SQC_Question.setVisibility(View.VISIBLE);
        this.txt_SQC_Question.setText(ActualDividerSplit[1]);

        this.CurrentQuestionType = Integer.parseInt(ActualDividerSplit[2]);

        if (this.CurrentQuestionType == 1 || this.CurrentQuestionType == 2) {
            this.ptr_SQC_txt_Answer.setVisibility(View.INVISIBLE);

            this.ptr_SQC_btn_take_picture.setVisibility(View.INVISIBLE);
            this.ptr_SQC_answer_picture.setVisibility(View.INVISIBLE);

            this.answer_array_list.clear();
            this.answer_array_id_list.clear();

            if(this.CurrentQuestionType == 1) {
                // Each answer takes four fields; the first two are its id and text
                for (int i = 3; i + 1 < ActualDividerSplit.length; i = i + 3) {
                    // The loop steps by four in total, i++ below plus i = i + 3. The record
                    // 12;Clean?;1;5;Yes;a;b;6;No;c;d gives ids 5 and 6 with texts Yes and No:
                    // positions 3 and 4 are read, then 7 and 8, and the loop stops at 11.
                    this.answer_array_id_list.add(ActualDividerSplit[i]);
                    i++;

                    this.answer_array_list.add(ActualDividerSplit[i]);
                }
            }

            // A range question takes its bounds from fields 5 and 6, the lower one included and
            // the upper one excluded: 1 and 5 give the choices 1, 2, 3 and 4, each used as both id
            // and text. A record with six or fewer fields gets an empty list.
            if (this.CurrentQuestionType == 2 && ActualDividerSplit.length > 6) {
                for (int i = Integer.parseInt(ActualDividerSplit[5]); i < Integer.parseInt(ActualDividerSplit[6]); i++) {
                    this.answer_array_list.add(Integer.toString(i));
                    this.answer_array_id_list.add(Integer.toString(i));
                }
            }

            this.ptr_SQC_AnswerList.setVisibility(View.VISIBLE);
            // Setting the adapter again makes the list show the refilled answer lists.
            this.ptr_SQC_AnswerList.setAdapter(this.answerAdapter);
        }

        if (this.CurrentQuestionType == 3) {
            this.ptr_SQC_AnswerList.setVisibility(View.INVISIBLE);
            this.ptr_SQC_txt_Answer.setVisibility(View.VISIBLE);

            this.ptr_SQC_btn_take_picture.setVisibility(View.INVISIBLE);
            this.ptr_SQC_answer_picture.setVisibility(View.INVISIBLE);
        }

        // Photo questions also show the notes field, whose text is sent as P4.
        if (this.CurrentQuestionType == 4) {
            this.ptr_SQC_AnswerList.setVisibility(View.INVISIBLE);
            this.ptr_SQC_txt_Answer.setVisibility(View.INVISIBLE);

            this.ptr_SQC_btn_take_picture.setVisibility(View.VISIBLE);
            this.ptr_SQC_answer_picture.setVisibility(View.VISIBLE);
            this.ptr_SQC_answer_picture_notes.setVisibility(View.VISIBLE);
        }

        this.btn_NextQuestion.setVisibility(View.VISIBLE);
        this.AnswerIndex = -1;
    }

    /**
     * Runs one request and reply on a new thread. It reads the server address and the port
     * (default 6380) from settings, connects, writes msg and reads one reply line. Handling is
     * posted to a Handler made on the calling UI thread, so all view updates happen there.
     */
    private void sendMessage(final byte[] msg) {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override public void run() {
                Socket socket = null;
                try {
                    SharedPreferences pref_settings = getSharedPreferences("pass_settings", MODE_PRIVATE);
                    String serverip = pref_settings.getString("serverip", "");
                    int serverport = Integer.parseInt(pref_settings.getString("serverport", "6380"));

                    InetAddress serverAddr = InetAddress.getByName(serverip);
                    socket = new Socket(serverAddr, serverport);

                    DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
                    dataOutputStream.write(msg);
                    dataOutputStream.flush();

                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // readLine returns the reply without its line ending, so the checks below
                    // compare against the bare framing.
                    final String response = in.readLine();
                    // The server closed the connection without a reply
                    if (response == null) { throw new IOException("No reply"); }

                    handler.post(new Runnable() { @Override public void run() {
                        ptr_ProgressBar.setVisibility(View.INVISIBLE);
                        // The command checks compare references and match because CurrentCommand
                        // is only ever assigned these same literals, which Java interns. The reply
                        // text is captured before posting, while CurrentCommand is read only when
                        // the runnable runs.
                        if (response.trim().length() != 0 && CurrentCommand == "gettests") {
                            // EOF means the serial or order number was not found. Otherwise the
                            // body between <MACRO> and [EOM] is a semicolon list of id and name
                            // pairs.
                            if (!response.equals("<MACRO>EOF[EOM]")) {
                                String response_clean = response.replace("<MACRO>", "").replace("[EOM]", "");
                                String[] ActualDividerSplit = response_clean.split(";");
                                if (ActualDividerSplit[0].equals("")) {
                                    Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockQualityControl.this, "No Tests are available for this Serial Number or Order Number", false), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, -50);
                                    toast.show();

                                    ptr_txtSerialNumber.requestFocus();
                                } else {
                                    test_array_id_list.clear();
                                    test_array_list.clear();

                                    // Reads pairs: 3;Visual;7;Weight gives ids 3 and 7 with names
                                    // Visual and Weight, and an odd trailing field is skipped by
                                    // the i + 1 check.
                                    for (int i = 0; i + 1 < ActualDividerSplit.length; i++) {
                                        test_array_id_list.add(ActualDividerSplit[i]);
                                        i++;

                                        test_array_list.add(ActualDividerSplit[i]);
                                    }

                                    // Display test list
                                    ptr_TestList.setAdapter(arrayAdapter);
                                    ptr_TestList.setVisibility(View.VISIBLE);
                                    ptr_lbl_TestList.setVisibility(View.VISIBLE);
                                    ptr_TestList.requestFocus();

                                    // Hide the keyboard
                                    KeyboardUtils.hideKeyboard(StockQualityControl.this);
                                }
                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockQualityControl.this, "Serial Number or Order Number could not be found", false), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, -50);
                                toast.show();

                                ptr_txtSerialNumber.requestFocus();
                            }
                        }

                        if (CurrentCommand == "getquestions") {
                            if (!response.equals("<MACRO>EOF[EOM]")) {
                                String response_clean = response.replace("<MACRO>", "").replace("[EOM]", "");
                                // Questions are separated by '|', and each is kept whole for
                                // displayQuestion to split on ';'. A reply with an empty first
                                // entry counts as having no questions.
                                String[] ActualDividerSplit = response_clean.split("\\|");
                                if (ActualDividerSplit[0].equals("")) {
                                    Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockQualityControl.this, "No questions are available for this test", false), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, -50);
                                    toast.show();

                                    ptr_txtSerialNumber.requestFocus();
                                } else {
                                    question_array_list.clear();

                                    for (int i = 0; i < ActualDividerSplit.length; i++) {
                                        question_array_list.add(ActualDividerSplit[i]);
                                    }

                                    // Hide the test list
                                    ptr_TestList.setVisibility(View.GONE);
                                    ptr_lbl_TestList.setVisibility(View.GONE);
                                    // Starts at the first question; later questions are shown from
                                    // the sendanswer reply.
                                    QuestionIndex = 0;
                                    displayQuestion(QuestionIndex);
                                }
                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockQualityControl.this, "No Questions are available for this test", false), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, -50);
                                toast.show();

                                ptr_txtSerialNumber.requestFocus();
                            }
                        }

                        if (CurrentCommand == "sendanswer") {
                            // A reply containing the OK frame shows the question QuestionIndex
                            // already points at. Past the last question nothing is shown, and the
                            // form stays hidden by btnNextQuestion.
                            if (response.contains("<MACRO>OK[EOM]")) {
                                if (QuestionIndex < question_array_list.size()) {
                                    displayQuestion(QuestionIndex);
                                }
                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockQualityControl.this, "Invalid Response", false), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, -50);
                                toast.show();

                                ptr_txtSerialNumber.requestFocus();
                            }
                        }
                    }});

                    // The socket is closed once the reply is read. Its handling may still be
                    // pending on the UI thread, which only uses the captured string.
                    dataOutputStream.close();
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any I/O failure, including a missing reply, hides the progress bar and
                    // reports that there is no connection.
                    handler.post(new Runnable() { @Override public void run() {
                        ptr_ProgressBar.setVisibility(View.INVISIBLE);
                        Toast toast = Toast.makeText(getApplicationContext(), TranslationFunctions.TL(StockQualityControl.this, "No connection to the server", false), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, -50);
                        toast.show();
                    }});
                    // Closes the socket if it was opened before the failure.
                    try { if (socket != null) socket.close(); } catch (IOException ignored) { }
                }
            }
        }).start();
    }
}
