// Stand-in for the framework's AIDL declaration of Bitmap (not on the android-all jar).
package android.graphics;

parcelable Bitmap;
