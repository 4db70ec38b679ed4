package kr.co.telnonor.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import co.kr.tellerix.R;

/**
 * Previews the image at Upload.NEW_IMG_FILE_PATH and lets the user choose a scale and a quality. It
 * hands the rotated full-size bitmap to ImageManager and returns whatever Intent that produces.
 */
public class PictureManageActivity extends AppCompatActivity {
    private final Share share = Share.getInstance();

    // Bitmap
    private Bitmap displayOnlyBitmap = null;	// 디스플레이용 Bitmap (orientation이 조절됨)(실제 파일 변환시 사용 하지 않음)
    /**
     * Rotated in place by init(), so the size and file work later see the upright image.
     */
    private Bitmap originalBitmap = null;		// 변환전 Bitmap (실제 파일 변환시 사용)

    // view default value
    private int mCurWidth = 0;
    private int mCurHeight = 0;
    private int mCurQuality = 100;
    private int mNewWidth = 0;
    private int mNewHeight = 0;
    /**
     * Stays 0 until init() succeeds, so a seek bar moved before that shows quality 0.
     */
    private int mNewQuality = 0;

    // 외부에서 전달 받는 변수
    private String mOriginalFilePath = "";
    private String mNewFolderPath = "";

    private ImageManager mImageMangager = new ImageManager();

    // View
    private ImageView IV_PreviewImage;
    private Button BTN_Upload;
    private TextView TV_ImageResolutionInfo;
    private TextView TV_ImageQualityInfo;
    private SeekBar SEEKBAR_Resolution;
    private SeekBar SEEKBAR_Quality;

    /**
     * Result Intent for setResult; replaced by the return value of createConvertImage on upload.
     */
    Intent resultIntent = new Intent();

    /*******************************
     * Functions
     *******************************/

    /**
     * 이미지 해상도 seekbar 움직임 시 배율 계산 함수
     * @param progress - seekbar 변경 값
     */
    private void calculateMagni(int progress) {

        // Progress is offset by 30 and read as a percentage. Progress 0 gives 0.30, progress 70
        // gives 1.00, and a width of 4000 at progress 20 becomes 2000. The int cast truncates.
        float magni = (float) (progress + 30) / 100;
        mNewWidth = (int) (mCurWidth * magni);
        mNewHeight = (int) (mCurHeight * magni);

        displayWHQInfo(mNewWidth, mNewHeight, mNewQuality);
    }

    /**
     * Quality seekbar 터치 시 수치 변화 함수
     * @param progress - seekbar 변경 값
     */
    private void calculateQuality(int progress) {

        // Same +30 offset as the resolution bar, so progress 0 gives quality 30 and progress 70
        // gives 100.
        mNewQuality = progress + 30;
        displayWHQInfo(mNewWidth, mNewHeight, mNewQuality);
    }

    /**
     * 변경 된 정보들을 수치로 보여주는 함수
     * @param width - 변경 된 width
     * @param height - 변경 된 height
     * @param quality - Quality 값
     */
    private void displayWHQInfo(int width, int height, int quality) {
        // Text
        share.toLog("d", getClass().getName()  + " - displayWHQInfo - width : + " + width);
        share.toLog("d", getClass().getName()  + " - displayWHQInfo - height : + " + height);
        share.toLog("d", getClass().getName()  + " - displayWHQInfo - quality : + " + quality);

        TV_ImageResolutionInfo.setText("Width: " + width + ", Height: " +height);
        TV_ImageQualityInfo.setText(Integer.toString(quality));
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
            // Full-size decode with no sampling and no density scaling, so the bitmap has the
            // file's own pixel dimensions.
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = 1;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // 원본 이미지 비트맵에 전역적으로 채운다. (여기서는 아직 회전하지 않음)
            originalBitmap = BitmapFactory.decodeFile(file, options);

            // 1/4로 가볍게 구겨서 보기
            options.inSampleSize = 4;

            // 이미지 파일을 read
            displayOnlyBitmap = BitmapFactory.decodeFile(file, options);

            // 이미지파일의 orientation을 read
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Both bitmaps get the same angle. 90 and 270 swap width and height.
            int rotate = mImageMangager.exifOrientationToDegrees(orientation);

            // 디스플레이용 비트맵을 회전하고 View에 세팅한다.
            displayOnlyBitmap = mImageMangager.rotate(displayOnlyBitmap, rotate);
            IV_PreviewImage.setImageBitmap(displayOnlyBitmap);

            // 원본 처러 후 저장하기 위해 원본 비트맵도 회전한다.
            originalBitmap = mImageMangager.rotate(originalBitmap, rotate);

            // Read after rotation so the reported and scaled sizes follow the upright image.
            mCurWidth = originalBitmap.getWidth();
            mCurHeight = originalBitmap.getHeight();
            mNewWidth = mCurWidth;
            mNewHeight = mCurHeight;
            mCurQuality = 100;
            mNewQuality = 100;

            displayWHQInfo(mCurWidth, mCurHeight, mCurQuality);

        } catch (OutOfMemoryError e) {
            // On any failure before this point the sizes keep their earlier values, 0 on first
            // load, so the seek bars then compute 0x0.
            share.toToast(getApplicationContext(), R.string.file_image_too_large);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels with the current resultIntent.
     */
    private void returnFail() {
        this.setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    /*******************************
     * Life Cycle
     *******************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_manage);

        mOriginalFilePath = getIntent().getStringExtra(Upload.NEW_IMG_FILE_PATH);
        mNewFolderPath = getIntent().getStringExtra(Upload.NEW_IMG_FOLDER_PATH);

        // Both extras are required; a missing or empty one sets RESULT_CANCELED.
        if(mOriginalFilePath == null || mOriginalFilePath.isEmpty() ) {
            returnFail();
        }

        if(mNewFolderPath == null || mNewFolderPath.isEmpty() ) {
            returnFail();
        }

        // XML에서 View 객체 로드
        IV_PreviewImage = (ImageView)findViewById(R.id.image_preview);
        BTN_Upload = (Button)findViewById(R.id.btn_ok);
        TV_ImageResolutionInfo = (TextView)findViewById(R.id.image_resolution_info);
        TV_ImageQualityInfo = (TextView)findViewById(R.id.image_quality_info);
        SEEKBAR_Resolution = (SeekBar)findViewById(R.id.seekbar_resolution);
        SEEKBAR_Quality = (SeekBar)findViewById(R.id.seekbar_quality);

        BTN_Upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Sends the rotated full-size bitmap with the chosen size, quality and folder;
                    // a null result cancels.
                    resultIntent = mImageMangager.createConvertImage(originalBitmap, mNewWidth, mNewHeight, mNewQuality, mNewFolderPath);
                    if(resultIntent != null) {
                        PictureManageActivity.this.setResult(RESULT_OK, resultIntent);
                        finish();
                    } else {
                        returnFail();
                    }
                } catch(OutOfMemoryError e) {
                    // The screen stays open after running out of memory so the user can pick a
                    // smaller size and retry.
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

        // Seekbar 이벤트 리스너 등록
        SEEKBAR_Resolution.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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
        SEEKBAR_Quality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // progress를 수정 중일때의 이벤트 처리
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                calculateQuality(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // 사용자가 터치하다가 뗏을 때의 이벤트 처리
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        // 이미지 초기화와 View 디스플레이 초기화
        init(mOriginalFilePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(originalBitmap != null) originalBitmap.recycle();
        if(displayOnlyBitmap != null) displayOnlyBitmap.recycle();
    }
}
