/*
 * Exposes the location service permission string as a compile-time constant.
 */
package tsou.zhihuifuqing.activity;

public final class Manifest { 
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
