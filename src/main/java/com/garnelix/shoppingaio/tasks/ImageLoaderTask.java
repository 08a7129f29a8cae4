/*
 * Loads a bitmap for a URL from ImageCache unless ignoreCache is set. Otherwise it downloads the
 * image with the shared task client and decodes it scaled toward a target size. The result goes to
 * the callback, and a download is cached only when a callback is present.
 */
package com.garnelix.shoppingaio.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garnelix.shoppingaio.Constants;
import com.garnelix.shoppingaio.engine.ImageCache;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ImageLoaderTask extends DefaultTask
{
   private final static String TAG = ImageLoaderTask.class.getSimpleName();

   private String url;
   private IImageLoaderCallback callback;
   private int targetWidth;
   private int targetHeight;
   private boolean ignoreCache = false;

   /**
    * Note the argument order: height comes before width.
    */
   public ImageLoaderTask(String url, IImageLoaderCallback callback, int targetHeight, int targetWidth)
   {
      this.url = url;
      this.callback = callback;
      this.targetHeight = targetHeight;
      this.targetWidth = targetWidth;
   }

   public ImageLoaderTask(String url, IImageLoaderCallback callback, int targetHeight, int targetWidth, boolean ignoreCache)
   {
      this(url, callback, targetHeight, targetWidth);
      this.ignoreCache = ignoreCache;
   }

   
   protected void onError(Throwable th)
   {

   }

   protected void performaTask() throws Exception
   {
      Bitmap bitmap = null;
      if(!ignoreCache)
         bitmap = ImageCache.getFromCache(url);

      if(bitmap == null)
      {
         for(int i = 0; i < Constants.RETRY_COUNT; i++)
         {
            HttpEntity entity = null;

            try
            {
               HttpGet httpGet = new HttpGet(url);
               // Cancel is checked before the request, after the response and after decoding; a
               // canceled task returns with no callback at all.
               if(isCanceled())
               {
                  return;
               }

               HttpResponse response = getHttpClient().execute(httpGet);
               entity = response.getEntity();

               // A non-200 status reports onError and tries again, so the callback can hear
               // onError once per attempt and still get an image later.
               if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
               {
                  if(callback != null)
                     callback.onError(url);

                  continue;
               }

               if(isCanceled())
               {
                  return;
               }

               byte[] byteEntity = EntityUtils.toByteArray(entity);

               bitmap = decodeImage(byteEntity);

               if(isCanceled())
               {
                  return;
               }

               if(callback != null)
               {
                  callback.onImageLoaded(url, bitmap);
                  ImageCache.putInCache(url, bitmap);
               }

               return;

            }
            catch (Exception e)
            {
               // failed attempt, try again; after the last one the caller is told
               if(i == Constants.RETRY_COUNT - 1 && callback != null)
                  callback.onError(url);
            }
            finally
            {
               // Runs on every exit, including return and continue, releasing the connection to
               // the shared pool; errors while releasing are ignored.
               if(entity != null)
               {
                  try
                  {
                     entity.consumeContent();
                  }
                  catch (Exception e) { }
               }
            }
         }
      }
      else if(callback != null)
      {
         callback.onImageLoaded(url, bitmap);
      }
   }

   /**
    * Two passes: the first reads only the dimensions, the second decodes with a power-of-two
    * sample size. The axis farther from its target sets the ratio. A 1000x600 (height x width)
    * image with a 200x200 target scales by height: 1000/200 = 5, rounded down to 4, giving about
    * 250x150. A smaller image gives ratio 0, then 0 after the log step, which BitmapFactory treats
    * as 1.
    */
   private Bitmap decodeImage(byte[] byteEntity)
   {
      byte[] buff = new byte[16*1024];

      BitmapFactory.Options options = new BitmapFactory.Options();

      options.inJustDecodeBounds = true;
      options.inTempStorage = buff;
      // RGB_565 uses two bytes per pixel and drops alpha.
      options.inPreferredConfig = Bitmap.Config.RGB_565;

      BitmapFactory.decodeByteArray(byteEntity, 0, byteEntity.length, options);

      Boolean isHeightScale = (Math.abs(options.outHeight - targetHeight) >= Math.abs(options.outWidth - targetWidth));

      int sampleSize = isHeightScale?
            options.outHeight / targetHeight:
            options.outWidth / targetWidth;

      sampleSize = (int) Math.pow(2,
            Math.floor(Math.log(sampleSize) / Math.log(2)));

      options.inSampleSize = sampleSize;


      options.inJustDecodeBounds = false;
      return BitmapFactory.decodeByteArray(byteEntity, 0, byteEntity.length, options);
   }

   public interface IImageLoaderCallback
   {
      public void onError(String url);
      public void onImageLoaded(String url, Bitmap bitmap);
   }
}
