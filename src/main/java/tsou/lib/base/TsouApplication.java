/*
 * Keeps the running Application in a static field once onCreate has run, and sets up the shared
 * ImageLoader with its default configuration in one call.
 */
package tsou.lib.base;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class TsouApplication extends Application {
	/**
	 * Null until onCreate has run.
	 */
	public static TsouApplication sTsouApplication;

	@Override
	public void onCreate() {
		super.onCreate();
		sTsouApplication = this;
	}

	/**
	 * 初始化ImageLoader,默认配置带有磁盘缓存
	 * 
	 * @param context
	 */
	public void initImageLoader(Context context) {
		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(context));
	}
}
