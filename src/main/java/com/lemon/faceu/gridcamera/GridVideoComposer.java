/*
 * Merges the clips recorded for each grid page into one MP4. It picks output dimensions from the
 * template and issues a single FfmpegUtils command suited to the layout type. start runs
 * composeVideos, which returns as soon as the command is issued. composeListener later reports the
 * result to the ComposeCallback with the output path fixed in the constructor. inputPaths are read
 * by index in page order.
 */
package com.lemon.faceu.gridcamera;

import android.graphics.Point;
import android.graphics.PointF;
import android.media.MediaMetadataRetriever;

import com.lemon.faceu.common.ffmpeg.FfmpegTask;
import com.lemon.faceu.common.ffmpeg.FfmpegUtils;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.List;

/**
 * 合成网格视频
 */
public class GridVideoComposer {

	/**
	 * Receives the outcome of one composition; on success the path is the unique file created in
	 * the constructor.
	 */
	interface ComposeCallback {
		public void onComposeSucceeded(String outputPath);

		public void onComposeFailed();
	}

	ComposeCallback callback;
	GridTemplate template;
	int outputWidth;
	int outputHeight;

	List<GridCell> cells; // 格子数据
	List<String> inputPaths;
	String outputPath;

	public GridVideoComposer(GridTemplate template, List<String> inputPaths, ComposeCallback callback) {
		this.template = template;
		this.inputPaths = inputPaths;
		cells = this.template.getPages();
		this.callback = callback;
		outputPath = FileUtil.createUniqueFile(PathConfig.gridCachePath, ".mp4").getAbsolutePath();
	}

	void start() {
		composeVideos();
	}

	void composeVideos() {
		// Probes each input only to log its size; the results are not kept.
		for(String path : inputPaths) {
			Point videoInfo = probeVideoSize(path);
			Logger.i("GridVideoComposer", "output width:%d, output height:%d", videoInfo.x, videoInfo.y);
		}

		int columns = template.getCols();
		int rows = template.getRows();
		// A single-cell template keeps the first clip's own dimensions and passes stretch false
		// and removeAudio true.
		if(columns == 1 & rows == 1) {
			// Stamped just before each command so onFinished can log the elapsed time.
			startTime = System.currentTimeMillis();
			Point outputSize = probeVideoSize(inputPaths.get(0));
			outputWidth = outputSize.x;
			outputHeight = outputSize.y;

			FfmpegUtils.composeGrid(columns, rows, inputPaths, outputWidth, outputHeight, false, true, outputPath,
				composeListener);
			Logger.i("GridVideoComposer", "final output width:%d, final output height:%d", outputWidth, outputHeight);
			return;
		}

		startTime = System.currentTimeMillis();
		// Size of page 0: the cell size for layout 1 and the whole frame for layouts 2 and 3.
		Point pointInfo = GridSizeCalculator.calcSize(template, 0, CommonUtils.checkDeviceFlag(AppContext.getInstance().getContext()));
		switch (template.getLayoutType()) {
			case 1:

				GridCell gridCell = cells.get(0);
				if(gridCell.isRegularCell()) {
					// Equal cells tile the frame; for a 3 × 3 template of ratio 0.75 with isHigh,
					// each 240 × 320 cell gives a 720 × 960 output.
					outputWidth = pointInfo.x * columns;
					outputHeight = pointInfo.y * rows;
				}
				else {
					// Both sides take the same value, so the output is square: the first
					// coordinate when there are more rows than columns, otherwise the second.
					outputWidth = rows > columns ? pointInfo.x : pointInfo.y;
					outputHeight = rows > columns ? pointInfo.x : pointInfo.y;
				}

				boolean stretch = !gridCell.isRegularCell();
				// The inverse of keepsAudio is passed in the removeAudio position.
				boolean removeAudio = !template.keepsAudio();
				FfmpegUtils.composeGrid(columns, rows, inputPaths, outputWidth, outputHeight, stretch, removeAudio, outputPath,
					composeListener);
				break;
			case 2:
				outputWidth = pointInfo.x;
				outputHeight = pointInfo.y;

				// With a 960 frame and buildRoundCombo's inset square, gap is round(4.8) = 5,
				// borderPos is 1 − 0.96 = 0.04 and hoverWidth is round(38.4) = 38. With page 1
				// aligned to 448, the insert position is 224 − 5 = 219.
				int gap = Math.round(outputWidth * 0.005f); // 空白区域的宽度
				GridCell gridCell1 = cells.get(1);
				PointF pointF = gridCell1.getPoints().get(1);
				float borderPos = 1.0f - pointF.x;
				int hoverWidth = Math.round(borderPos * outputWidth);

				Point pointInfo1 = GridSizeCalculator.calcSize(template, 1, CommonUtils.checkDeviceFlag(AppContext.getInstance().getContext()));
				int insertPosX = pointInfo1.x / 2 - gap;
				FfmpegUtils.composeOverlay(inputPaths.get(0), inputPaths.get(1), hoverWidth, hoverWidth, insertPosX, 0, 0, gap, -1,outputPath, composeListener);
				break;
			case 3:
				outputWidth = pointInfo.x;
				outputHeight = pointInfo.y;

				// Needs at least four inputs; they reach composeFourCells in the order 1, 3, 0, 2.
				String topLeftPath = inputPaths.get(0);
				String topRightPath = inputPaths.get(1);
				String bottomLeftPath = inputPaths.get(2);
				String bottomRightPath = inputPaths.get(3);

				FfmpegUtils.composeFourCells(topRightPath, bottomRightPath, topLeftPath, bottomLeftPath, outputPath, outputWidth, composeListener);
				break;
			default:
				break;
		}

		Logger.i("GridVideoComposer", "final output width:%d, final output height:%d", outputWidth, outputHeight);
	}

	Point probeVideoSize(String path) {
		// Fields left unset stay 0, so a failed probe yields zeros rather than an exception.
		Point point = new Point();
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(path);
			String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			point.x = StringUtils.parseInt(widthStr);
			point.y = StringUtils.parseInt(heightStr);
			retriever.release();
		}
		catch(Exception e) {
			Logger.i("GridVideoComposer", "get video info failed");
		}
		return point;
	}

	long startTime;
	/**
	 * Created with the instance before the constructor body runs, so it is ready when
	 * composeVideos issues a command; both branches call the callback.
	 */
	FfmpegTask.Callback composeListener = new FfmpegTask.Callback() {
		@Override
		public void onFinished(String path, boolean succeeded) {
			if(succeeded) {
				Logger.i("GridVideoComposer", "compose waste time:" + (System.currentTimeMillis() - startTime));
				callback.onComposeSucceeded(outputPath);
			}
			else {
				Logger.i("GridVideoComposer", "compose failed");
				callback.onComposeFailed();
			}
		}
	};
}
