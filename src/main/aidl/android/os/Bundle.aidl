package android.os;

// android.os.Bundle 是框架自带的 Parcelable，在此声明后 ISipService.aidl 才能以它为参数。
parcelable Bundle;
