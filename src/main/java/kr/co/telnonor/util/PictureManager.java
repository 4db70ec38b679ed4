/*
 * Shows a downscaled, EXIF-rotated preview of the image whose path arrives in the
 * Upload.NEW_IMG_FILE_PATH extra. Two seek bars set a scale and a JPEG quality, and the upload
 * button writes a resized JPEG into the folder from Upload.NEW_IMG_FOLDER_PATH. onCreate binds the
 * views and listeners, then calls init, which decodes and rotates the bitmaps and seeds the width,
 * height and quality fields. The seek bar listeners rewrite newWidth, newHeight and newQuality
 * through calculateMagni and calculateQuality. createConvertImage reads those fields to scale and
 * compress originalBitmap, returns the saved file's path, name and size as the activity result,
 * and finishes.
 */
package kr.co.telnonor.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import co.kr.tellerix.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PictureManager extends Activity {
    final Share share = Share.getInstance();

    /**
     * originalWidth and originalHeight are measured after rotation in init. The new* fields start
     * equal to them and to 100, and createConvertImage uses the new* values.
     */
    int originalWidth = 0;
    int originalHeight = 0;
    int currentQuality = 100;
    int newWidth = 0;
    int newHeight = 0;
    int newQuality = 0;

    /**
     * displayBitmap is the quarter-sample preview, originalBitmap is the full-size source for
     * conversion, and convertedBitmap is the scaled result; onDestroy recycles whichever of them
     * is set.
     */
    Bitmap displayBitmap = null;
    Bitmap originalBitmap = null;
    Bitmap convertedBitmap = null;

    float magnification = 0;
    int qualityOffset = 0;

    String originalFilePath = "";
    String newFolderPath = "";

    /**
     * 이미지 해상도 seekbar 움직임 시 배율 계산 함수
     * @param progress - seekbar 변경 값
     */
    private void calculateMagni(int progress) {

        // Progress is shifted by 30, so progress 0 means 30 percent and progress 70 means 100
        // percent. For example, progress 20 on a 4000x3000 image gives magni 0.5, which yields
        // 2000x1500, with any fraction dropped by the int cast.
        magnification = progress + 30;
        float magni = magnification / 100;
        newWidth = (int)(originalWidth * magni);
        newHeight = (int)(originalHeight * magni);

        // The quality passed along is the current newQuality, so the label stays in step with both
        // seek bars.
        displayWHQInfo(newWidth, newHeight, newQuality);
    }

    private void calculateQuality(int progress) {

        // This uses the same offset of 30 as the resolution bar: progress 0 gives JPEG quality 30
        // and progress 70 gives 100.
        qualityOffset = progress + 30;
        newQuality = qualityOffset;
        displayWHQInfo(newWidth, newHeight, newQuality);
    }

    /**
     * 최종 이미지 생성 함수
     * - 선택 된 width, height, quality 기반하여 Bitmap을 수정하여 파일 생성
     */
    private void createConvertImage(String file) {
        try {
            // Orientation 속성 정보 fetch
            ExifInterface exif = new ExifInterface(file);

            // orientationdegree fetch
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotate = exifOrientationToDegrees(orientation);

            // 이미지 크기 변환을 실행한다.
            convertedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);

            // 바이트 배열을 이용한 파일 생성
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // newWidth and newHeight were taken from the already rotated originalBitmap, so the
            // scaled image stays upright. Compressing into an in-memory buffer first lets the file
            // be written with a single write call.
            convertedBitmap.compress(Bitmap.CompressFormat.JPEG, newQuality, bo);
            byte[] bytes = bo.toByteArray();

            // 현재 시간을 이용한 파일명 생성
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            // The name is the device model plus the current time to the second, with a leading
            // slash that is kept in the string returned as NEW_FILE_NAME. Two saves in the same
            // second produce the same name, and the FileOutputStream then overwrites the earlier
            // file.
            String newFileName = "/" + Build.MODEL + "-" + sdfNow.format(new Date()) + ".jpg";

            // 파일 저장 위치 및 파일명 설정
            File newFile = new File(newFolderPath, newFileName);

            // 파일 생성
            newFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(newFile);
            // The finally closes the stream even when write throws. The exception still reaches
            // the outer catch, which cancels the activity.
            try {
                fos.write(bytes);
            } finally {
                fos.close();
            }

            // 업로드 연동용 파라메터 set
            Intent resultIntent = new Intent();
            resultIntent.putExtra(Upload.NEW_FILE_PATH, newFile.getAbsolutePath());
            resultIntent.putExtra(Upload.NEW_FILE_NAME, newFileName);
            // The file length in bytes is read after the stream is closed and is passed as a
            // float.
            resultIntent.putExtra(Upload.NEW_FILE_SIZE, (float) newFile.length());
            setResult(RESULT_OK, resultIntent);

            finish();

        } catch(Exception e) {
            // Any Exception, from reading EXIF to writing the file, cancels with an empty Intent.
            // An OutOfMemoryError is not an Exception, so it escapes to the upload button's
            // handler instead.
            e.printStackTrace();
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * 변경 된 정보들을 수치로 보여주는 함수
     * @param width - 변경 된 width
     * @param height - 변경 된 height
     * @param quality - Quality 값
     */
    private void displayWHQInfo(int width, int height, int quality) {
        // Text view binding
        widthInfo.setText("Width : " + width);
        // These TextViews are found in onCreate before init runs, so the first call, made from
        // init, already has them bound.
        heightInfo.setText("Height : " + height);
        qualityInfo.setText("Quality : " + quality);
    }

    /**
     * Context 형식 이미지 파일 표시
     * 1. 파일 경로에서 orientation 설정정보를 fetch
     * 2. Exif orientation 설정을 degree 각도로 변환
     * 3. 이미지를 읽어와서 File.Bitmap 객체를 생성
     * 4. 생성 된 비트멥 객체를 orientation 설정에 따라 회전
     * 5. View에 이미지 표시
     */
    private void init(String file) {
        try {
            // Orientation 속성 정보 fetch
            ExifInterface exif = new ExifInterface(file);

            // 디코딩 옵션 설정
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps decodeFile from density scaling. ARGB_8888 stores four bytes
            // per pixel, so a full decode of 4000x3000 needs about 48 MB, which is why init
            // catches OutOfMemoryError.
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = 1;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            originalBitmap = BitmapFactory.decodeFile(file, options);
            // The same options are reused with inSampleSize 4, which makes each side a quarter
            // (4000x3000 becomes 1000x750), only for the preview.
            options.inSampleSize = 4;
            displayBitmap = BitmapFactory.decodeFile(file, options);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotate = exifOrientationToDegrees(orientation);

            displayBitmap = rotate(displayBitmap, rotate);
            previewImage.setImageBitmap(displayBitmap);
            // The full bitmap is rotated too, so a 90 or 270 degree turn swaps its sides. Width
            // and height are read after this, so they describe the upright image.
            originalBitmap = rotate(originalBitmap, rotate);

            originalWidth = originalBitmap.getWidth();
            originalHeight = originalBitmap.getHeight();
            newWidth = originalWidth;
            newHeight = originalHeight;
            currentQuality = 100;
            newQuality = 100;

            displayWHQInfo(originalWidth, originalHeight, currentQuality);

        } catch (OutOfMemoryError e) {
            // When memory runs out, only a toast is shown, and any fields after the failing step
            // keep their earlier values.
            share.toToast(getApplicationContext(), R.string.file_image_too_large);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exif orientation attribute 를 회전 각도 (Degrees) 로 변환
     * @param exifOrientation - Exif orientation attribute
     * @return - Bitmap 회전 각도 값
     */
    public int exifOrientationToDegrees(int exifOrientation) {
        // Only the three plain rotation tags map to degrees. Normal, undefined and the mirrored
        // orientations all give 0, so mirrored images are not flipped.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    // View
    ImageView previewImage;
    TextView widthInfo;
    TextView heightInfo;
    TextView qualityInfo;

    SeekBar resolutionSeekBar;
    SeekBar qualitySeekBar;

    Button uploadButton;
    Button resolutionButton;
    Button qualityButton;

    /*******************************
     * Life Cycle
     *******************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why it comes right after
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.picture_manager);
        originalFilePath = getIntent().getStringExtra(Upload.NEW_IMG_FILE_PATH);
        newFolderPath = getIntent().getStringExtra(Upload.NEW_IMG_FOLDER_PATH);

        previewImage = (ImageView)findViewById(R.id.image_preview);
        widthInfo = (TextView)findViewById(R.id.image_width_info);
        heightInfo = (TextView)findViewById(R.id.image_height_info);
        qualityInfo = (TextView)findViewById(R.id.image_quality_info);

        resolutionSeekBar = (SeekBar)findViewById(R.id.seekbar_resolution);
        qualitySeekBar = (SeekBar)findViewById(R.id.seekbar_quality);

        uploadButton = (Button)findViewById(R.id.btn_converting_img_upload);
        resolutionButton = (Button)findViewById(R.id.btn_resolution);
        qualityButton = (Button)findViewById(R.id.btn_quality);

        // Seekbar 이벤트 리스너 등록
        resolutionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // progress를 수정 중일때의 이벤트 처리
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                calculateMagni(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // 사용자가 터치하다가 뗏을 때의 이벤트 처리메서드
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        // Seekbar 이벤트 리스너 등록
        qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // progress를 수정 중일때의 이벤트 처리
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                calculateQuality(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // 사용자가 터치하다가 뗏을 때의 이벤트 처리메서드
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        // Each of the two buttons shows its own seek bar and hides the other, so after either is
        // pressed only one bar is visible.
        resolutionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resolutionSeekBar.setVisibility(View.VISIBLE);
                qualitySeekBar.setVisibility(View.GONE);
            }
        });

        qualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resolutionSeekBar.setVisibility(View.GONE);
                qualitySeekBar.setVisibility(View.VISIBLE);

            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // createConvertImage has its own catch for Exceptions. The catches here mostly
                    // see an OutOfMemoryError from scaling or compressing, which shows a toast and
                    // leaves the activity open so a smaller size can be chosen.
                    createConvertImage(originalFilePath);

                } catch(OutOfMemoryError e) {
                    share.toToast(
                            getApplicationContext(),
                            getResources().getString(R.string.file_image_too_large) + " " + getResources().getString(R.string.file_image_adjust_size)
                    );
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 이미지 초기화와 View 디스플레이 초기화
        init(originalFilePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bitmaps are recycled explicitly to free their pixel memory. displayBitmap was handed
        // to previewImage, which is torn down along with the activity.
        if(originalBitmap != null) originalBitmap.recycle();
        if(convertedBitmap != null) convertedBitmap.recycle();
        if(displayBitmap != null) displayBitmap.recycle();
    }

    public Bitmap rotate(Bitmap bitmap, int degrees) {
        // 회전하려는 각도가 0이면 그냥 원본
        if(degrees == 0 || null == bitmap) {
            return bitmap;
        } else {
            Matrix matrix = new Matrix();
            // The rotation is about the bitmap's centre, and createBitmap fits the output to the
            // rotated bounds, so 90 or 270 degrees turns 4000x3000 into 3000x4000.
            matrix.setRotate(degrees, (float)bitmap.getWidth() / 2, (float)bitmap.getHeight() / 2);
            try {
                Bitmap oldBmp = bitmap;
                Bitmap newBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap may return the same instance, so the input is recycled only when a
                // new bitmap comes back. Callers must use the returned bitmap, not the one they
                // passed in.
                if(oldBmp != newBmp) {
                    bitmap.recycle();
                    bitmap = newBmp;
                }
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the input is returned unrotated and is not recycled.
                e.printStackTrace();
            }
            return bitmap;
        }
    }
}
