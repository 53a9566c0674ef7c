/*
 * Converts lists of string maps, Bundles and Serializable objects to Base64 text and back by
 * writing them into a Parcel and encoding its marshalled bytes. Decoding unmarshalls the bytes
 * into a fresh Parcel, rewinds it and reads with the matching call. Each method obtains its own
 * Parcel and recycles it in a finally block, and null input gives null output. A string must be
 * read back the way it was written: map lists and objects through readSerializable, Bundles
 * through readBundle.
 */
package com.amazon.identity.auth.device;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@Deprecated
public final class ParcelSerializer {
   private static final String TAG = "com.amazon.identity.auth.device.ho";

   private ParcelSerializer() {
   }

   public static String serializeMapList(Collection<Map<String, String>> collection) {
      if (collection == null) {
         return null;
      } else {
         Parcel parcel = Parcel.obtain();

         String result;
         try {
            ArrayList list = new ArrayList();
            Iterator iterator = collection.iterator();

            while(iterator.hasNext()) {
               // Each map is copied into a HashMap inside an ArrayList because writeSerializable
               // needs Serializable objects, which an arbitrary Map or Collection need not be.
               list.add(new HashMap((Map)iterator.next()));
            }

            parcel.writeSerializable(list);
            result = encodeParcel(parcel);
         } finally {
            parcel.recycle();
         }

         return result;
      }
   }

   public static Collection<Map<String, String>> deserializeMapList(String encoded) {
      if (encoded == null) {
         return null;
      } else {
         Parcel parcel = decodeParcel(encoded);
         if (parcel == null) {
            return null;
         } else {
            Collection result;
            try {
               // For strings made by serializeMapList this yields the ArrayList of HashMaps
               // written there.
               result = (Collection)parcel.readSerializable();
            } finally {
               parcel.recycle();
            }

            return result;
         }
      }
   }

   public static String serializeBundle(Bundle bundle) {
      if (bundle == null) {
         return null;
      } else {
         Parcel parcel = Parcel.obtain();

         String result;
         try {
            parcel.writeBundle(bundle);
            result = encodeParcel(parcel);
         } finally {
            parcel.recycle();
         }

         return result;
      }
   }

   public static Bundle deserializeBundle(String encoded) {
      if (encoded == null) {
         return null;
      } else {
         // Any exception from decoding or reading, such as malformed Base64, is logged and turned
         // into null here, while the other deserializers let it propagate.
         try {
            Parcel parcel = decodeParcel(encoded);

            if (parcel != null) {
               Bundle result;
               try {
                  result = parcel.readBundle();
               } finally {
                  parcel.recycle();
               }

               return result;
            } else {
               return null;
            }
         } catch (Exception e) {
            Logger2.logException(TAG, "Failed to deserialize parcel", e);
            return null;
         }
      }
   }

   private static String encodeParcel(Parcel parcel) {
      // Flag 0 is Base64.DEFAULT, the same flag decodeParcel uses, so the two round-trip.
      return Base64.encodeToString(parcel.marshall(), 0);
   }

   private static Parcel decodeParcel(String encoded) {
      byte[] bytes = Base64.decode(encoded, 0);
      if (bytes == null) {
         return null;
      } else {
         Parcel parcel = Parcel.obtain();
         parcel.unmarshall(bytes, 0, bytes.length);
         // unmarshall leaves the data position at the end, so it must be reset to 0 before
         // anything can be read.
         parcel.setDataPosition(0);
         return parcel;
      }
   }

   public static Serializable deserializeObject(String encoded) {
      if (encoded == null) {
         return null;
      } else {
         Parcel parcel = decodeParcel(encoded);

         Serializable result;
         try {
            result = parcel.readSerializable();
         } finally {
            parcel.recycle();
         }

         return result;
      }
   }
}
