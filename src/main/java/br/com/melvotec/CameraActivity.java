/*
 * Runs a full-screen camera screen that takes one photo for a chosen CameraType, crops and rotates
 * it, and returns it to the caller through setResult. setupViews reads the type from the intent
 * extra, using CNH_FRONT when it is absent. It then picks the guide image, output size and
 * selector, and calls bindCamera, which hands startCamera to the camera provider future so that
 * preview and capture are bound to this lifecycle. onResume binds again and registers the sensor
 * listeners. A capture click runs takePicture, whose callback passes the temporary file to
 * saveMiniature, which writes a small copy, crops by the window frame and rewrites the file.
 * Result code 11 carries the photo, 12 a cancel and 10 an error message.
 */
package br.com.melvotec;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import io.sentry.Sentry;
import io.sentry.SentryEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import common.Drawables;
import common.Ids;
import common.Layouts;

import s.e0_2;
import s.f0_2;
import s.p_2;
import s.t0_2;

import utils.AppUtils;
import utils.ScreenUtils;

/**
 * Also listens to the accelerometer, magnetic field and light sensors; their latest readings feed
 * the DAMAGE rotation and the PROFILE low-light decision in needsFlash.
 */
public class CameraActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Passed in the "cameraType" intent extra; each value chooses the guide image, output size,
     * icon rotation, crop frame and final rotation in setupViews and saveMiniature.
     */
    public enum CameraType { CNH_FRONT, CNH_BACK, PROFILE, DAMAGE, VEHICLE, ODOMETER, SUPPLY }

    private PreviewView previewView;
    private ImageView guideImage;
    private ImageView cancelButton;
    private ImageView captureButton;
    private ImageView flashButton;
    private e0_2 imageCapture;
    /**
     * Filled once in setupViews with the visible display frame; its right and bottom serve as
     * screen width and height in every crop computation in saveMiniature.
     */
    private final Rect windowFrame = new Rect();
    private CameraType cameraType;
    /**
     * Default selector; setupViews replaces it with a d(0) selector only for PROFILE, and
     * startCamera binds whichever one is current.
     */
    private p_2 cameraSelector = new p_2.a_2()
        .d(1)
        .b();
    private j3.a_2<ProcessCameraProvider> cameraProviderFuture;
    private android.hardware.SensorManager sensorManager;
    /**
     * True while a capture is in flight, so further capture clicks start nothing; cleared in both
     * capture callbacks and when capture setup throws.
     */
    private boolean capturing = false;
    /**
     * Brightness read before a screen-flash capture and written back in both capture callbacks.
     */
    private Integer savedBrightness;
    /**
     * The user's flash choice, flipped by toggleFlash and set to true when the write-settings
     * grant comes back; takePicture reads it through needsFlash.
     */
    private boolean flashOn;
    /**
     * Last light reading in lux, truncated to int; it stays 0 until a reading arrives, so a device
     * without a light sensor counts as dark in needsFlash.
     */
    private int lightLevel;
    private View loadingView;
    private Handler backgroundHandler;
    /**
     * Decides between sensor-based and fixed rotation for DAMAGE photos and whether the rotate
     * hint shows.
     */
    private boolean hasGyroscope = true;

    /**
     * Latest accelerometer and magnetometer samples copied in onSensorChanged and combined in
     * saveMiniature into a rotation matrix and orientation angles; these arrays are reused for
     * every event and every capture.
     */
    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];
    private final float[] rotationMatrix = new float[9];
    private final float[] orientationValues = new float[3];
    private LinearLayout hintLayout;
    private ImageView hintImage;
    /**
     * Pixel length of the side fixed when scaling the crop: 1280 by default, 960 for VEHICLE and
     * 900 for PROFILE.
     */
    private int targetHeight;

    private static final String logTag = "CameraActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            ScreenUtils.applyImmersive(this);

            setupViews();
        } catch (Exception e) {
            Log.e(CameraActivity.class.getName(), null, e);
            SentryEvent event = MainActivity.createSentryEvent(getApplicationContext());
            event.setThrowable(e);
            Sentry.captureEvent(event);
        }
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets messages already due run before the looper stops; nulling the field
        // makes a later call do nothing.
        super.onDestroy();
        if (backgroundHandler != null) {
            backgroundHandler.getLooper().quitSafely();
            backgroundHandler = null;
        }
    }

    /**
     * Must run before bindCamera, onResume and onPause, which use cameraProviderFuture and
     * sensorManager set here.
     */
    private void setupViews() {
        setContentView(Layouts.activityCamera);
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The frame is read at this point only, so a later change of window size is not seen by
        // the crop math.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(windowFrame);

        // API 33 added the typed getSerializableExtra; older versions use the untyped form with a
        // cast.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            cameraType = getIntent().getSerializableExtra("cameraType", CameraType.class);
        else
            cameraType = (CameraType)getIntent().getSerializableExtra("cameraType");

        if(cameraType == null)
            cameraType = CameraType.CNH_FRONT;

        sensorManager = (android.hardware.SensorManager) getSystemService(SENSOR_SERVICE);

        guideImage = findViewById(Ids.guideImage);
        cancelButton = findViewById(Ids.cancelButton);
        captureButton = findViewById(Ids.captureButton);
        flashButton = findViewById(Ids.flashButton);
        loadingView = findViewById(Ids.loadingView);
        previewView = findViewById(Ids.previewView);
        hintLayout = findViewById(Ids.hintLayout);
        hintLayout.setVisibility(View.GONE);
        hintImage = findViewById(Ids.hintImage);
        hasGyroscope = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        targetHeight = 1280;

        loadingView.setVisibility(View.GONE);
        flashButton.setVisibility(View.VISIBLE);

        // CNH, VEHICLE and ODOMETER turn the buttons 90 degrees after 1000 ms, DAMAGE turns them
        // through showHint after 500 ms, and PROFILE and SUPPLY leave them upright.
        switch(cameraType) {
            case CNH_BACK:
                guideImage.setImageResource(Drawables.guideCnhBack);
                rotateIcons(90);
                break;
            case VEHICLE:
                guideImage.setVisibility(View.GONE);
                targetHeight = 960;
                rotateIcons(90);
                break;
            case PROFILE:
                cameraSelector = new p_2.a_2()
                    .d(0)
                    .b();

                guideImage.setImageResource(Drawables.guideProfile);
                targetHeight = 900;
                break;
            case ODOMETER:
                guideImage.setImageResource(Drawables.guideOdometer);
                rotateIcons(90);
                break;
            case DAMAGE:
                guideImage.setVisibility(View.GONE);

                // Without a gyroscope the rotate hint is shown, and saveMiniature then applies a
                // fixed -90 degree turn to portrait DAMAGE photos.
                if(!hasGyroscope)
                    hintLayout.setVisibility(View.VISIBLE);

                showHint(500);
                break;
            case SUPPLY:
                guideImage.setVisibility(View.GONE);
                break;
            default:
                guideImage.setImageResource(Drawables.guideCnhFront);
                rotateIcons(90);
                break;
        }

        // The touch handlers only swap the pressed and normal images and return false, so the
        // event still reaches the click listeners set below.
        flashButton.setOnClickListener(this::onFlashClicked);

        // Intercepta alterações de estado dos controles (pressionamento)
        cancelButton.setOnTouchListener(this::onCancelTouch);
        captureButton.setOnTouchListener(this::onCaptureTouch);
        flashButton.setOnTouchListener(this::onFlashTouch);

        // Intercepta quando o usuário clica
        captureButton.setOnClickListener(this::onCaptureClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);

        // Called again from onResume; startCamera unbinds everything before binding, so the repeat
        // does not stack previews.
        bindCamera();
    }

    private boolean onCaptureTouch(View view, MotionEvent motionEvent) {
        switch(motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                captureButton.setImageResource(Drawables.capturePressed);
                break;
            case MotionEvent.ACTION_UP:
                captureButton.setImageResource(Drawables.capture);
                break;
        }

        return false;
    }

    private boolean onCancelTouch(View view, MotionEvent motionEvent) {
        switch(motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cancelButton.setImageResource(Drawables.cancelPressed);
                break;
            case MotionEvent.ACTION_UP:
                cancelButton.setImageResource(Drawables.cancel);
                break;
        }

        return false;
    }

    /**
     * While PROFILE lacks the write-settings grant, no pressed image is shown and lifting the
     * finger opens the permission request instead; exceptions are sent to Sentry.
     */
    private boolean onFlashTouch(View view, MotionEvent motionEvent) {
        if(flashOn) {
            switch(motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    flashButton.setImageResource(Drawables.flashOnPressed);
                    break;
                case MotionEvent.ACTION_UP:
                    flashButton.setImageResource(Drawables.flashOn);
                    break;
            }
        } else {
            try {
                // Verifica se a câmera de perfil ainda precisa da permissão de alterar configurações
                if (cameraType == CameraType.PROFILE && !hasWriteSettingsPermission()) {
                    // Se o toque foi levantado, mostra a tela com as instruções de como permitir
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        AppUtils.requestWriteSettings(getResources(), this);
                    }
                }
                else {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            flashButton.setImageResource(Drawables.flashOffPressed);
                            break;
                        case MotionEvent.ACTION_UP:
                            flashButton.setImageResource(Drawables.flashOff);
                            break;
                    }
                }
            } catch (Exception e) {
                Log.e(CameraActivity.class.getName(), null, e);
                SentryEvent event = MainActivity.createSentryEvent(getApplicationContext());
                event.setThrowable(e);
                Sentry.captureEvent(event);
            }
        }

        return false;
    }

    /**
     * When PROFILE needs the screen flash but brightness can't be written, no photo is taken;
     * toggleFlash changes nothing then, because its own permission check fails too.
     */
    private void onCaptureClicked(View view) {
        // Sem permissão para alterar o brilho da tela, pede a autorização ao usuário
        if(needsFlash() && !hasWriteSettingsPermission()) {
            toggleFlash();
            AppUtils.requestWriteSettings(getResources(), this);
        }
        else
            takePicture();
    }

    private void onCancelClicked(View view) {
        finishCancelled();
    }

    private void onFlashClicked(View v) {
        toggleFlash();
    }

    /**
     * Result code 12 with an empty intent marks a cancel; the back key, the cancel button and
     * camera setup failures all end here.
     */
    private void finishCancelled() {
        setResult(12, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        finishCancelled();
    }

    /**
     * Builds a new capture object on each call, so the flash choice must be applied to each new
     * one; a failure while getting the provider cancels the activity with code 12.
     */
    private void startCamera() {
        try {
            // Define o tamanho esperado da foto capturada
            imageCapture = new e0_2.b_2()
                .f(1)
                .n(new android.util.Size(1080, 1440))
                .c();
            // The new capture keeps the flash state, also one chosen before the camera started.
            imageCapture.q0(flashOn ? 1 : 2);

            // Set up the preview
            t0_2 preview = new t0_2.a_2()
                .c();

            preview.g0(previewView.getSurfaceProvider());

            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            cameraProvider.o(); // Desvincula antes, para não existir instâncias duplas do preview
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
        } catch (ExecutionException | InterruptedException e) {
            Log.e(logTag, null, e);
            Sentry.captureException(e);
            finishCancelled();
        }
    }

    // Medidas das molduras de recorte, numa tela de referência de 480 unidades
    private static final double CNH_CAM_BACK_PLATE_Y = 51.0d;
    private static final double CNH_CAM_BACK_PLATE_W = 215.0d;
    private static final double CNH_CAM_BACK_PLATE_H = 301.0d;

    /**
     * PROFILE uses the same numbers as CNH; PLATE_X holds the frame width and only enters the
     * horizontal centring.
     */
    private static final double PROFILE_CAM_PLATE_Y = 51.0d;
    private static final double PROFILE_CAM_PLATE_X = 215.0d;
    private static final double PROFILE_CAM_PLATE_W = 215.0d;
    private static final double PROFILE_CAM_PLATE_H = 301.0d;

    /**
     * ODOMETER frame: 50 units wide and 200 tall, starting 100 units down.
     */
    private static final double ODOMETER_SIZE = 50.0d;
    private static final double ODOMETER_TOP = 100.0d;
    private static final double ODOMETER_HEIGHT = 200.0d;

    /**
     * Decodes the file twice: first for a 320-pixel-high JPEG at quality 10 in a temporary file,
     * then for the crop. Example: a 1080x1440 decode has aspect 0.75 and gives a 240x320 copy. A
     * failure in that step, including a null decode, is rethrown with the ratio and sizes in its
     * message. Other I/O errors reach the capture callback, which only logs them.
     */
    private void saveMiniature(File sampleImageFile) throws IOException {
        Bitmap b = BitmapFactory.decodeFile(sampleImageFile.getPath());

        File file = File.createTempFile("originalMiniature", "jpg");
        file.deleteOnExit();
        double cropTop, cropLeft, cropWidth, cropHeight;
        double aspectRatio = 0.0d;
        double originalMiniatureWidth = 0.0d;
        double originalMiniatureHeight = 0.0d;

        try {
            aspectRatio = (double)b.getWidth() / (double)b.getHeight();
            originalMiniatureWidth = 320.0d * aspectRatio;
            originalMiniatureHeight = 320.0d;

            Bitmap originalMiniatureRaw = Bitmap.createScaledBitmap(
                b,
                (int)originalMiniatureWidth,
                (int)originalMiniatureHeight,
                false
            );

            try (FileOutputStream out = new FileOutputStream(file)) {
                originalMiniatureRaw.compress(Bitmap.CompressFormat.JPEG, 10, out);
            }
        } catch(Exception ex) {
            throw new RuntimeException("Falha ao gerar miniatura. AR: " + aspectRatio + "; W: " + originalMiniatureWidth + "; H: " + originalMiniatureHeight, ex);
        }

        b = BitmapFactory.decodeFile(sampleImageFile.getPath());
        int rawWidth = b.getWidth();
        int rawHeight = b.getHeight();

        switch(cameraType) {
            case CNH_FRONT:
            case CNH_BACK: {
                // Vertical values scale by screen height over 480, while cropLeft centres a frame
                // scaled by screen width over 480. Example on a 1080x1920 frame: ratio 4, top 204,
                // width 860, height 1204, left (1080 - 483.75) / 2 = 298.125.
                double displayRatio = windowFrame.bottom / 480.0d;

                cropTop = CNH_CAM_BACK_PLATE_Y * displayRatio;
                cropLeft = ((windowFrame.right - windowFrame.right / 480.0d * CNH_CAM_BACK_PLATE_W) / 2.0d);
                cropWidth = CNH_CAM_BACK_PLATE_W * displayRatio;
                cropHeight = CNH_CAM_BACK_PLATE_H * displayRatio;
                break;
            }
            case PROFILE: {
                double displayRatio = windowFrame.bottom / 480.0d;

                cropTop = PROFILE_CAM_PLATE_Y * displayRatio;
                cropLeft = ((windowFrame.right - windowFrame.right / 480.0d * PROFILE_CAM_PLATE_X) / 2.0d);
                cropWidth = PROFILE_CAM_PLATE_W * displayRatio;
                cropHeight = PROFILE_CAM_PLATE_H * displayRatio;
                break;
            }
            case ODOMETER: {
                double displayRatio = windowFrame.bottom / 480.0d;

                cropTop = ODOMETER_TOP * displayRatio;
                cropLeft = ((windowFrame.right - windowFrame.right / 480.0d * ODOMETER_SIZE) / 2.0d);
                cropWidth = ODOMETER_SIZE * displayRatio;
                cropHeight = ODOMETER_HEIGHT * displayRatio;
                break;
            }
            // DAMAGE, VEHICLE and SUPPLY keep the whole window frame as the crop.
            default: {
                cropTop = 0;
                cropLeft = 0;
                cropWidth = windowFrame.right;
                cropHeight = windowFrame.bottom;
            }
        }

        // Ajuste para quando a imagem for tirada deitada
        Matrix matrix = new Matrix();
        // A landscape decode is turned 90 degrees to portrait, and for PROFILE a horizontal flip
        // is concatenated before the turn; a portrait decode gets only the PROFILE flip, about the
        // bitmap centre.
        if(b.getWidth() > b.getHeight()) {
            switch(cameraType) {
                case PROFILE:
                    Matrix mx = new Matrix();
                    mx.setValues(new float[] {
                        -1, 0, 0,
                        0, 1, 0,
                        0, 0, 1 });

                    matrix.postConcat(mx);
                    break;
            }

            matrix.postRotate(90);
        }
        else {
            switch(cameraType) {
                case PROFILE:
                    matrix.postScale(
                        -1,
                        1,
                        b.getWidth() / 2.0f,
                        b.getHeight() / 2.0f
                    );

                    break;
            }
        }

        // Realiza a rotação
        b = Bitmap.createBitmap(
            b,
            0,
            0,
            b.getWidth(),
            b.getHeight(),
            matrix,
            false
        );

        // r maps screen coordinates onto the turned bitmap using the smaller scale. Example: a
        // 1080x1440 bitmap on a 1080x1920 frame gives rw 1, rh 0.75 and r 0.75, so the CNH crop
        // above becomes left 224, top 153, width 645, height 903. A region past the bitmap edge
        // makes createBitmap throw.
        double rw = (double)b.getWidth() / (double)windowFrame.right;
        double rh = (double)b.getHeight() / (double)windowFrame.bottom;
        double r = Math.min(rw, rh);

        b = Bitmap.createBitmap(
            b,
            (int)Math.round(cropLeft * r),
            (int)Math.round(cropTop * r),
            (int)Math.round(cropWidth * r),
            (int)Math.round(cropHeight * r)
        );

        // targetHeight fixes the width when rw <= rh and the height otherwise, with the other side
        // following the crop's aspect. In the example rw > rh, so the height is 1280 and the width
        // is (int)(1280 * 860 / 1204) = 914.
        if(rw <= rh)
            b = Bitmap.createScaledBitmap(
                b,
                targetHeight,
                (int)(targetHeight * (cropHeight / cropWidth)),
                false
            );
        else
            b = Bitmap.createScaledBitmap(
                b,
                (int)(targetHeight * (cropWidth / cropHeight)),
                targetHeight,
                false
            );

        // CNH, ODOMETER and VEHICLE output is turned -90 degrees, so a 914x1280 result becomes
        // 1280x914.
        switch(cameraType) {
            case CNH_FRONT:
            case CNH_BACK:
            case ODOMETER:
            case VEHICLE: {
                matrix = new Matrix();
                matrix.postRotate(-90);
                b = Bitmap.createBitmap(
                    b,
                    0,
                    0,
                    b.getWidth(),
                    b.getHeight(),
                    matrix,
                    false
                );

                break;
            }
            case DAMAGE: {
                // Only portrait results are turned; without a gyroscope the turn is always -90
                // degrees.
                if(b.getHeight() > b.getWidth()) {
                    matrix = new Matrix();

                    if(hasGyroscope) {
                        android.hardware.SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues);
                        android.hardware.SensorManager.getOrientation(rotationMatrix, orientationValues);

                        // Roll is compared with 45 degrees, about 0.785 rad. Example: roll 1.2
                        // turns 90 degrees, -1.2 turns -90, and 0.3 hits the break below, which
                        // leaves the switch with the image unturned.
                        float roll = (orientationValues != null && orientationValues.length >= 3) ? orientationValues[2] : 0;
                        float th = (float)Math.toRadians(45.0);

                        if(Math.abs(roll) < th)
                            break;

                        if(roll > th)
                            matrix.postRotate(90);
                        else
                            matrix.postRotate(-90);
                    }
                    else
                        matrix.postRotate(-90);

                    b = Bitmap.createBitmap(
                        b,
                        0,
                        0,
                        b.getWidth(),
                        b.getHeight(),
                        matrix,
                        false
                    );
                }

                break;
            }
            // Demais tipos não são rotacionados
            default:
                break;
        }

        // The processed image overwrites the captured file at JPEG quality 65.
        try (FileOutputStream out = new FileOutputStream(sampleImageFile)) {
            b.compress(Bitmap.CompressFormat.JPEG, 65, out);
        }

        // Result 11 returns the file Uri, the size of the second decode before any turn or crop,
        // and the miniature File as a Serializable extra.
        Intent it = new Intent();
        it.setData(Uri.fromFile(sampleImageFile));
        it.putExtra("rawWidth", rawWidth);
        it.putExtra("rawHeight", rawHeight);
        it.putExtra("originalMiniature", file);

        setResult(11, it);
        finish();
    }

    /**
     * For PROFILE without the write-settings grant nothing changes. Otherwise it flips flashOn and
     * the icon; the capture object gets the new value only if startCamera has already made it, and
     * startCamera applies flashOn itself when it does.
     */
    private void toggleFlash() {
        if( cameraType != CameraType.PROFILE || hasWriteSettingsPermission()) {
            if (flashOn) {
                if (imageCapture != null)
                    imageCapture.q0(2);
                flashButton.setImageResource(Drawables.flashOff);
            } else {
                if (imageCapture != null)
                    imageCapture.q0(1);
                flashButton.setImageResource(Drawables.flashOn);
            }

            flashOn = !flashOn;
        }
    }

    private void rotateIcons(float degrees) {
        animateRotation(degrees, 1000);
    }

    /**
     * Each of the three buttons turns to the given angle over 500 ms after startDelay ms;
     * ViewPropertyAnimator starts on its own without start().
     */
    private void animateRotation(float degrees, int startDelay) {
        cancelButton
            .animate()
            .rotation(degrees)
            .setDuration(500)
            .setStartDelay(startDelay);

        captureButton
            .animate()
            .rotation(degrees)
            .setDuration(500)
            .setStartDelay(startDelay);

        flashButton
            .animate()
            .rotation(degrees)
            .setDuration(500)
            .setStartDelay(startDelay);
    }

    /**
     * Returns early before the camera is bound or while a capture runs. With the screen flash,
     * brightness goes to 255 and the loading view shows until a callback restores both. Setup
     * errors, such as a failed temp file or settings write, finish with result 10 and the
     * exception message.
     */
    private void takePicture() {
        if(imageCapture == null || capturing)
            return;

        capturing = true;

        try {
            // Cria arquivo temporário para receber a foto
            File pictureData = File.createTempFile("pictureData" + System.currentTimeMillis(), "jpg");

            // Limpa o arquivo ao fechar
            pictureData.deleteOnExit();

            // Cria o objeto para salvar o arquivo na pasta temporária
            e0_2.g_2 outputFileOptions = new e0_2.g_2.a_2(pictureData).a();

            // This local shadows the field, so the callbacks restore brightness exactly when this
            // capture raised it, even if the flash choice changes meanwhile.
            final boolean flashOn = needsFlash();

            // Usa a tela com brilho máximo como flash
            if (flashOn) {
                // Salva o brilho original pra depois restaurar
                savedBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
                loadingView.setVisibility(View.VISIBLE);
            }

            imageCapture.s0(outputFileOptions, ContextCompat.f(this),
                new e0_2.f_2() {
                    // Logs the failure and leaves the activity open, so another capture can be
                    // tried.
                    @Override
                    public void a(f0_2 exception) {
                        capturing = false;

                        if (flashOn) {
                            // Restaura o brilho original
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
                            loadingView.setVisibility(View.GONE);
                            loadingView.invalidate();
                        }

                        Log.e(logTag, "Photo capture failed: " + exception.getMessage(), exception);
                    }

                    @Override
                    public void b(e0_2.h_2 output) {
                        capturing = false;

                        if (flashOn) {
                            // Restaura o brilho original
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
                            loadingView.setVisibility(View.GONE);
                            loadingView.invalidate();
                        }

                        try {
                            saveMiniature(pictureData);
                        } catch (Exception ex) {
                            Log.e(logTag, "Failed to process captured image: " + ex.getMessage(), ex);
                        }
                    }
                }
            );
        } catch(Exception ex) {
            capturing = false;
            Log.e(logTag, null, ex);
            MainActivity.logException(getApplicationContext(), ex);
            finishWithError(ex.getMessage());
        }
    }

    /**
     * Result code 10 carries the message under "errorCaptureCamera"; the message may be null.
     */
    private void finishWithError(String error) {
        Intent intent = new Intent();
        intent.putExtra("errorCaptureCamera", error);
        setResult(10, intent);
        finish();
    }
    private boolean needsFlash() {
        // && binds tighter than ||, so this is true only for PROFILE, when flash was chosen or
        // light is 40 lux or less. Example: PROFILE with flashOn false and lightLevel 25 gives
        // true; any other type gives false.
        return flashOn && cameraType == CameraType.PROFILE || cameraType == CameraType.PROFILE && lightLevel <= 40;
    }

    private boolean hasWriteSettingsPermission() {
        // From API 23, writing system settings needs the special grant that
        // Settings.System.canWrite reports; older versions use the normal permission check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return Settings.System.canWrite(getApplicationContext());
        else
            return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // flashOn is set without toggleFlash; the next startCamera, reached from bindCamera in
        // onResume, applies it to the new capture object.
        if (requestCode == 1800 && hasWriteSettingsPermission()) {
            flashOn = true;
            flashButton.setImageResource(Drawables.flashOn);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a gyroscope the hint layout also turns 90 degrees, delayed when startDelay is
     * positive; the buttons turn either way.
     */
    private void showHint(int startDelay) {
        hintImage.setImageResource(Drawables.rotateHint);

        if(!hasGyroscope) {
            if (startDelay > 0)
                hintLayout
                    .animate()
                    .rotation(90)
                    .setDuration(500)
                    .setStartDelay(startDelay);
            else
                hintLayout
                    .animate()
                    .rotation(90)
                    .setDuration(500)
                    .start();
        }

        animateRotation(90, startDelay);
    }


    //LIFECYCLE
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters all three sensors in one call; onResume registers them again.
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        // Each sensor is registered only if the device has one, using the four-argument form with
        // a reporting latency. The camera is bound again afterwards.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if(sensor != null)
            sensorManager.registerListener(this, sensor,
                android.hardware.SensorManager.SENSOR_DELAY_NORMAL,
                android.hardware.SensorManager.SENSOR_DELAY_UI
            );

        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if(sensor != null)
            sensorManager.registerListener(this, sensor,
                android.hardware.SensorManager.SENSOR_DELAY_NORMAL,
                android.hardware.SensorManager.SENSOR_DELAY_UI
            );

        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        if(sensor != null)
            sensorManager.registerListener(this, sensor,
                android.hardware.SensorManager.SENSOR_DELAY_NORMAL,
                android.hardware.SensorManager.SENSOR_DELAY_UI
            );

        try {
            bindCamera();
            super.onResume();
        } catch(Exception ex) {
            Log.e(logTag, null, ex);
            Sentry.captureException(ex);
            finishCancelled();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Hands startCamera to the provider future with the main executor; an exception while doing so
     * cancels the activity. Runs from setupViews and from every onResume.
     */
    private void bindCamera() {
        // Faz o vínculo entre CameraX e o objeto da tela
        try {
            cameraProviderFuture.c(this::startCamera, ContextCompat.f(this));
        } catch(Exception ex) {
            Log.e(logTag, null, ex);
            Sentry.captureException(ex);
            finishCancelled();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplied each time the window regains focus, such as after returning from the settings
        // screen.
        if(hasFocus)
            ScreenUtils.applyImmersive(this);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Copies three accelerometer or magnetometer values into the reused arrays and keeps the
        // light value as an int; other sensor types are ignored.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(sensorEvent.values, 0, accelerometerValues, 0, accelerometerValues.length);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(sensorEvent.values, 0, magnetometerValues, 0, magnetometerValues.length);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT) {
            lightLevel = (int) sensorEvent.values[0];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) { }
}
