/*
 * Function0 that builds a new OkHttpClient on each invoke. The connect timeout is picked by the
 * stored variant number and the read timeout is fixed.
 */
package app.remote;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import okhttp3.OkHttpClient;

public final class HttpClientFactory implements Function0 {
   public final int size;

   public HttpClientFactory(int size) {
      this.size = size;
   }

   @Override
   public final Object invoke() {
      Object client;
      OkHttpClient.Builder builder;
      TimeUnit unit;
      // variant 0 connects with a shorter timeout than the others
      switch(this.size) {
      case 0:
         builder = new OkHttpClient.Builder();
         unit = TimeUnit.SECONDS;
         // Connect timeout 4 s, read timeout 6 s.
         client = builder.connectTimeout(4L, unit).readTimeout(6L, unit).build();
         break;
      default:
         builder = new OkHttpClient.Builder();
         unit = TimeUnit.SECONDS;
         // Any non-zero value: connect timeout 5 s, read timeout 6 s.
         client = builder.connectTimeout(5L, unit).readTimeout(6L, unit).build();
      }

      return client;
   }
}
