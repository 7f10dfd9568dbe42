/*
 * Fixed-point 3D helpers in which 65536 stands for 1.0: build view and projection matrices,
 * combine them with transformFrame, then project points into viewport pixels. transformFrame must
 * run before projectPoint, because projection reads only the flattened product that transformFrame
 * stores in savedFlat. The viewport size set by setViewport supplies the pixel scale. Matrices
 * follow a row-vector convention with translation in row 3, so a point is multiplied as [x y z 1]
 * times the matrix. loadFrames separately reads a table of 4x3 frame matrices and per-frame
 * durations from a resource into static arrays.
 */
package app.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.sys.VectorMath;

import java.io.DataInputStream;

public final class MatrixUtil {
	/**
	 * frames[f] holds the four rows of three values that loadFrames reads for frame f, and
	 * frameDurations[f] is the int that follows them in the resource.
	 */
	public static int[][][] frames;
	/**
	 * Scratch product that each transformFrame call overwrites before copying it into savedMatrix.
	 */
	private static int[][] mulResult = new int[4][4];
	public static int[] frameDurations;
	private static int[][] savedMatrix = new int[4][4];
	private static int offsetX = 0;
	private static int offsetY = 0;
	/**
	 * The defaults agree with the half-sizes below: 176 by 208 gives scales of 88 and 104.
	 */
	private static int viewWidth = 176;
	private static int viewHeight = 208;
	private static int scaleX = 88;
	private static int scaleY = 104;
	private static MatrixState savedPlane = new MatrixState();
	private static MatrixState plane = new MatrixState();
	private static int[] savedFlat = new int[16];
	private static int[] planePoint = new int[3];
	private static int[] viewDirection = new int[3];

	// Multiplies two 16.16 fixed-point matrices and keeps the result, flattened, for projection
	public static void transformFrame(int[][] left, int[][] right, int[] point) {
		// Row i of the product is row i of left times each column of right, so mulResult[3][c]
		// combines left's translation row with right's column c.
		for (int i = 0; i < 4; ++i) {
			mulResult[i][0] = MathUtil.mul(left[i][0], right[0][0]) + MathUtil.mul(left[i][1], right[1][0])
					+ MathUtil.mul(left[i][2], right[2][0]) + MathUtil.mul(left[i][3], right[3][0]);
			mulResult[i][1] = MathUtil.mul(left[i][0], right[0][1]) + MathUtil.mul(left[i][1], right[1][1])
					+ MathUtil.mul(left[i][2], right[2][1]) + MathUtil.mul(left[i][3], right[3][1]);
			mulResult[i][2] = MathUtil.mul(left[i][0], right[0][2]) + MathUtil.mul(left[i][1], right[1][2])
					+ MathUtil.mul(left[i][2], right[2][2]) + MathUtil.mul(left[i][3], right[3][2]);
			mulResult[i][3] = MathUtil.mul(left[i][0], right[0][3]) + MathUtil.mul(left[i][1], right[1][3])
					+ MathUtil.mul(left[i][2], right[2][3]) + MathUtil.mul(left[i][3], right[3][3]);
		}

		// Third column of the first matrix is the view direction
		viewDirection[0] = left[0][2];
		viewDirection[1] = left[1][2];
		viewDirection[2] = left[2][2];
		planePoint[0] = point[0];
		planePoint[1] = point[1];
		planePoint[2] = point[2];
		// plane.normal and savedPlane.normal both refer to the one viewDirection array, so the
		// next call changes both in place; distance is the dot product of the given point with
		// that direction.
		plane.normal = viewDirection;
		plane.distance = VectorMath.dot(planePoint, viewDirection);

		for (int k = 0; k < 4; ++k) {
			for (int j = 0; j < 4; ++j) {
				savedMatrix[k][j] = mulResult[k][j];
			}
		}

		savedPlane.normal = plane.normal;
		savedPlane.distance = plane.distance;

		// Flattening is row-major at index row*4+col, so row 3 lands at indices 12 to 15, which
		// projectPoint adds as constant terms.
		for (int j = 0; j < 4; ++j) {
			for (int i = 0; i < 4; ++i) {
				savedFlat[(j << 2) + i] = savedMatrix[j][i];
			}
		}

	}

	/**
	 * The resource holds a frame count, then for each frame twelve ints row by row, then one
	 * duration int. Any exception stops reading without notice: the header count is still returned
	 * and unread entries stay zero, and the result is 0 only when the header itself could not be
	 * read.
	 */
	public static int loadFrames(String fileName, int xCount, int yCount) {
		DataInputStream in = new DataInputStream(Application.instance.getClass().getResourceAsStream(fileName));
		int count = 0;

		try {
			frames = new int[count = in.readInt()][4][3];
			frameDurations = new int[count];

			for (int frame = 0; frame < count; ++frame) {
				for (int row = 0; row < 4; ++row) {
					for (int col = 0; col < 3; ++col) {
						frames[frame][row][col] = in.readInt();
						// Only row 3 values go through MathUtil.mul with 6553; rows 0 to 2 are
						// stored as read.
						if (row == 3) {
							frames[frame][row][col] = MathUtil.mul(frames[frame][row][col], 6553);
						}
					}
				}

				frameDurations[frame] = in.readInt();
			}
		} catch (Exception ignored) {

		} finally {
			try {
				in.close();
			} catch (Exception ignored) {
			}
		}

		return count;
	}

	/**
	 * Scale is half the width and height, so normalized coordinates from -1 to 1 span the whole
	 * view; offsets go back to 0 on every call.
	 */
	public static void setViewport(int x, int y, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		scaleX = viewWidth >> 1;
		scaleY = viewHeight >> 1;
		offsetX = 0;
		offsetY = 0;
	}

	/**
	 * The axes fill the columns, and each translation entry is minus that axis dotted with eye, so
	 * transforming eye itself gives the origin; column 3 is 0, 0, 0, 1.0.
	 */
	public static void buildViewMatrix(int[][] matrix, int[] eye, int[] xAxis, int[] yAxis, int[] zAxis) {
		matrix[0][0] = xAxis[0];
		matrix[1][0] = xAxis[1];
		matrix[2][0] = xAxis[2];
		matrix[0][1] = yAxis[0];
		matrix[1][1] = yAxis[1];
		matrix[2][1] = yAxis[2];
		matrix[0][2] = zAxis[0];
		matrix[1][2] = zAxis[1];
		matrix[2][2] = zAxis[2];
		matrix[3][0] = -VectorMath.dot(xAxis, eye);
		matrix[3][1] = -VectorMath.dot(yAxis, eye);
		matrix[3][2] = -VectorMath.dot(zAxis, eye);
		matrix[0][3] = 0;
		matrix[1][3] = 0;
		matrix[2][3] = 0;
		matrix[3][3] = 65536;
	}

	public static void buildProjectionMatrix(int[][] matrix, int nearPlane, int farPlane, int fov, int aspect) {
		// Half the field of view; its cotangent scales the y axis
		int halfFov = MathUtil.scale(fov, 32768);
		// Adding 4194304 shifts the angle to give the cosine, so cos/sin is the cotangent; this
		// depends on MathUtil's angle units.
		int cos = MathUtil.sin(halfFov + 4194304);
		int sin = MathUtil.sin(halfFov);
		int cot = MathUtil.div(cos, sin);
		int xScale = MathUtil.div(cot, aspect);
		// depthScale = far / (far - near); for example, near 1.0 and far 10.0 give about 1.11.
		int depthScale = MathUtil.div(farPlane, farPlane - nearPlane);
		matrix[0][0] = xScale;
		matrix[0][1] = 0;
		matrix[0][2] = 0;
		matrix[0][3] = 0;
		matrix[1][0] = 0;
		matrix[1][1] = cot;
		matrix[1][2] = 0;
		matrix[1][3] = 0;
		matrix[2][0] = 0;
		matrix[2][1] = 0;
		matrix[2][2] = depthScale;
		// Putting 1.0 at [2][3] and 0 at [3][3] copies the input z into w, which projectPoint
		// divides by.
		matrix[2][3] = 65536;
		matrix[3][0] = 0;
		matrix[3][1] = 0;
		// With this term, z' = depthScale * (z - near), so z'/w is 0 at z = near and 1.0 at z =
		// far.
		matrix[3][2] = -MathUtil.mul(depthScale, nearPlane);
		matrix[3][3] = 0;
	}

	// Projects a point to screen space; returns false when it lies behind the viewer
	public static boolean projectPoint(int[] result, int[] point) {
		// Each component is [x y z 1] times the saved matrix: column c uses flat entries c, c+4,
		// c+8 and c+12.
		result[0] = (MathUtil.mul(point[0], savedFlat[0]) + MathUtil.mul(point[1], savedFlat[4]) + MathUtil.mul(point[2], savedFlat[8]) + savedFlat[12]);
		result[1] = (MathUtil.mul(point[0], savedFlat[1]) + MathUtil.mul(point[1], savedFlat[5]) + MathUtil.mul(point[2], savedFlat[9]) + savedFlat[13]);
		result[2] = (MathUtil.mul(point[0], savedFlat[2]) + MathUtil.mul(point[1], savedFlat[6]) + MathUtil.mul(point[2], savedFlat[10]) + savedFlat[14]);
		result[3] = (MathUtil.mul(point[0], savedFlat[3]) + MathUtil.mul(point[1], savedFlat[7]) + MathUtil.mul(point[2], savedFlat[11]) + savedFlat[15]);
		int invW = MathUtil.div(65536, result[3]);
		// x/w is negated, shifted by 1.0 and multiplied by the whole-number scale, so the result
		// stays in 16.16. With scaleX 88, x/w = 1 gives 0, 0 gives 88 and -1 gives 176 pixels,
		// each shifted left 16 bits. Y works the same way.
		result[0] = MathUtil.mul(result[0], -invW) + 65536;
		result[0] = result[0] * scaleX + offsetX;
		result[1] = MathUtil.mul(result[1], -invW) + 65536;
		result[1] = result[1] * scaleY + offsetY;
		result[2] = MathUtil.mul(result[2], invW);
		// result[3] is left holding 1/w for callers.
		result[3] = invW;
		return result[2] >= 0;
	}

}
