/*
 * Turns one template page into a pixel size for recording, with a long side of 960 when isHigh is
 * set and 600 otherwise. Both sides are then rounded down to multiples of 16 when the device's
 * record settings ask for alignment.
 */
package com.lemon.faceu.gridcamera;

import android.graphics.Point;
import android.graphics.PointF;

import com.lemon.faceu.common.device.ServerDeviceInfo;

import java.util.List;

public class GridSizeCalculator {
	// 取出指定的size
	public static Point calcSize(GridTemplate gridTemplate, int index, boolean isHigh) {
		List<GridCell> cells = gridTemplate.getPages();
		GridCell gridCell = cells.get(index);
		Point gridSize = new Point();
		switch (gridTemplate.getLayoutType()) {
			case 1: {
				int columns = gridTemplate.getCols();
				int rows = gridTemplate.getRows();
				if(gridCell.isRegularCell()) {
					float ratio = gridTemplate.getRatio();
					int width, height;
					// Wide frames fix the width and narrow ones fix the height; a ratio of 1.5
					// with isHigh gives 960 × 640, so each of two columns is 480 × 640.
					if(ratio >= 1.0f) {
						width = isHigh ? 960 : 600;
						height = (int)(width / ratio);
					}
					else {
						height = isHigh ? 960 : 600;
						width = (int)(height * ratio);
					}
					gridSize = new Point(width/columns, height/rows);
				}
				else {
					int longEdge = isHigh ? 960 : 600; // 长边
					int shortEdge = (int)(longEdge * 0.75f);
					gridSize = new Point(shortEdge, longEdge);
				}
				break;
			}
			case 2: {
				if(index == 0) { // 取景框
					int width = isHigh ? 960 : 600;
					int height = width;
					gridSize = new Point(width, height);
				}
				else {
					int width = isHigh ? 960 : 600;
					List<PointF> points = gridCell.getPoints();
					PointF pLeft = points.get(0);
					PointF pRight = points.get(1);
					// For buildRoundCombo's inset square with isHigh, (0.96 − 0.48) × 960 = 460.8,
					// truncated to 460.
					int size = (int)((pRight.x - pLeft.x) * width);
					gridSize = new Point(size, size);
				}
				break;
			}
			case 3: {
				int width = isHigh ? 960 : 600;
				int height = width;
				gridSize = new Point(width, height);
				break;
			}
			default:
				break;
		}

		// 调整一下size，对齐到16的倍数
		if(ServerDeviceInfo.recordInfo.isAlignedOrFFmpeg()) {
			// Clearing the low four bits rounds down, so 460 and 450 both become 448; an unknown
			// layout type stays 0 × 0.
			int newX = gridSize.x & ~0xf;
			int newY = gridSize.y & ~0xf;
			gridSize = new Point(newX, newY);
		}
		return gridSize;
	}
}
