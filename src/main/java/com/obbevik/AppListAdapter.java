/*
 * Shows each AppInfoItem as a list row with icon, name, size, progress bar and a single button,
 * and turns that button into either an install action or a download trigger. A download is started
 * through DownLoadService with this adapter as the DownloadCallback. Download callbacks are posted
 * to mainHandler so that list refreshes, toasts and installs run on the main thread. On success
 * the finished path is written into the matching items and saved through AppInfoDatabase, so the
 * next bind can offer installation.
 */
package com.obbevik;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obbevik.util.ApkInstaller;
import com.obbevik.util.DownloadCallback;
import com.obbevik.util.NetworkUtils;
import com.obbevik.db.AppInfoDatabase;
import com.obbevik.model.AppInfoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppListAdapter extends BaseAdapter implements DownloadCallback {

	/**
	 * Child views are cached in the row's tag so that a recycled row skips the findViewById
	 * lookups.
	 */
	public static class ViewHolder {
		public TextView name;
		public TextView size;
		public ProgressBar progress;
		public ImageView icon;
		public Button button;
	}

	private final Context context;
	private final List<AppInfoItem> items = new ArrayList<>();
	private final LayoutInflater inflater;
	private final HashMap<String, String> pathCache = new HashMap<>();
	/**
	 * Bound to the main looper; every UI change made from a download callback goes through it.
	 */
	public Handler mainHandler = new Handler(Looper.getMainLooper());
    AppInfoDatabase db=null;
	
	public AppListAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		db = AppInfoDatabase.getInstance(context);
	}

	/**
	 * The rows are copied into the adapter's own list, so later changes to the caller's list have
	 * no effect; a null argument leaves the current rows untouched.
	 */
	public void setItems(List<AppInfoItem> items) {
		if (items != null) {
			this.items.clear();
			this.items.addAll(items);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across setItems calls.
		return position;
	}

	@Override
	public View getView(int position, View cview, ViewGroup parent) {
		View view = cview;
		ViewHolder holder;

		if (cview == null) {
			view = inflater.inflate(R.layout.list_item, parent, false);

			holder = new ViewHolder();
			holder.name = view.findViewById(R.id.app_name);
			holder.size = view.findViewById(R.id.app_size);
			holder.icon = view.findViewById(R.id.app_icon);
			holder.progress = view.findViewById(R.id.down_progress);
			holder.button = view.findViewById(R.id.down_btn);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final AppInfoItem item = items.get(position);
		// Items without a loaded Drawable fall back to the bundled default icon.
		if (item.icon == null) {
			holder.icon.setImageResource(R.drawable.default_app_icon);
		} else {
			holder.icon.setImageDrawable(item.icon);
		}
		holder.name.setText(item.appName);
		holder.size.setText(context.getString(R.string.app_size,
				NetworkUtils.formatSize(item.appSize)));

		// The progress is looked up by download URL on every bind, and any value above zero counts
		// as downloading. Both branches set every view property because a recycled row still
		// carries the previous row's state.
		int progress = DownLoadService.getProgress(item.downUrl);
		if (progress>0) {
			holder.button.setEnabled(false);
            holder.button.setText("下载中");
            holder.progress.setVisibility(View.VISIBLE);
            holder.progress.setProgress(progress);
            holder.size.setVisibility(View.GONE);
        } else {
			holder.button.setEnabled(true);
            holder.button.setText("下载");
            holder.progress.setVisibility(View.GONE);
            holder.progress.setProgress(0);
            holder.size.setVisibility(View.VISIBLE);
		}

        // A fully downloaded apk can be installed directly
        if(!TextUtils.isEmpty(item.apkDir) && new File(item.apkDir).length()==item.appSize)
        {
          // This runs after the progress branch and overrides its label and disabled state. It
          // applies only when the file length matches appSize exactly: with appSize 1048576 and a
          // 1048000-byte file, the row stays on the download branch.
          holder.button.setText("安装");
          holder.button.setEnabled(true);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApkInstaller.install(context, item.apkDir);
                }
            });

        }
        else{
            // The listener is replaced on every bind, so a recycled button never keeps the
            // previous item's action.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkUtils.isNetworkAvailable(context)){
                        // An analytics event keyed by "down_" plus the package name is recorded
                        // before the download starts.
                        com.analytics.sdk.agent.event.StatsAgent.onEvent(context,"down_"+item.pkgName,1L);
                        DownLoadService.startDownload(context, item.downUrl, 3,AppListAdapter.this);
                    }
                    else{
                        Toast.makeText(context,"请链接网络，才能下载！！！",Toast.LENGTH_LONG).show();
                    }

                }
            });
        }
		return view;
	}

	@Override
	public void onDownloadComplete(boolean success, final String path,String url) {
        Log.e("HH","onDownloadComplete url"+url);
		if (success) {
            for(AppInfoItem item:items){
                if(item.downUrl.equals(url)){
                    item.apkDir=path;
                    Log.e("HH","onDownloadComplete"+path);
                    db.saveItem(item);

                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                    ApkInstaller.install(context, path);

                }
            });
		} else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context,"下载失败，请重新尝试！！",Toast.LENGTH_LONG).show();
                }
            });
		}
	}

	@Override
	public void onDownloadProgress(String url, final int progress, int total) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
	}
}
