package app.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.sys.VectorMath;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Static scratch buffers are reused by every call, so the class is not reentrant and keeps the
 * last transform as global state.
 */
public final class MatrixUtil {
	public static int[][][] frames;
	private static int[][] mulResult = new int[4][4];
	public static int[] frameDurations;
	private static int[][] savedMatrix = new int[4][4];
	private static int offsetX = 0;
	private static int offsetY = 0;
	private static int viewWidth = 176;
	private static int viewHeight = 208;
	private static int scaleX = 88;
	private static int scaleY = 104;
	private static MatrixState stateA = new MatrixState();
	private static MatrixState stateB = new MatrixState();
	private static int[] savedFlat = new int[16];
	private static int[] vecA = new int[3];
	private static int[] vecB = new int[3];

	// Multiplies two 16.16 fixed-point matrices and keeps the result, flattened, for projection
	public static void transformFrame(int[][] p_transform1, int[][] p_transform2, int[] p_vector) {
		int[][] m = mulResult;
		int[][] right = p_transform2;
		int[][] left = p_transform1;
		int[][] l = m;

		for (int i = 0; i < 4; ++i) {
			l[i][0] = MathUtil.mul(left[i][0], right[0][0]) + MathUtil.mul(left[i][1], right[1][0])
					+ MathUtil.mul(left[i][2], right[2][0]) + MathUtil.mul(left[i][3], right[3][0]);
			l[i][1] = MathUtil.mul(left[i][0], right[0][1]) + MathUtil.mul(left[i][1], right[1][1])
					+ MathUtil.mul(left[i][2], right[2][1]) + MathUtil.mul(left[i][3], right[3][1]);
			l[i][2] = MathUtil.mul(left[i][0], right[0][2]) + MathUtil.mul(left[i][1], right[1][2])
					+ MathUtil.mul(left[i][2], right[2][2]) + MathUtil.mul(left[i][3], right[3][2]);
			l[i][3] = MathUtil.mul(left[i][0], right[0][3]) + MathUtil.mul(left[i][1], right[1][3])
					+ MathUtil.mul(left[i][2], right[2][3]) + MathUtil.mul(left[i][3], right[3][3]);
		}

		// Third column of the first matrix is the view direction
		vecB[0] = p_transform1[0][2];
		vecB[1] = p_transform1[1][2];
		vecB[2] = p_transform1[2][2];
		vecA[0] = p_vector[0];
		vecA[1] = p_vector[1];
		vecA[2] = p_vector[2];
		// Builds a plane from the view direction and the given point; distance is the dot product
		// of that point with the normal.
		MatrixState EState = stateB;
		int[] POfvec3 = vecA;
		int[] NOfvec3 = vecB;
		int[] QOfvec3 = POfvec3;
		MatrixState SOfFrameState = EState;
		SOfFrameState.normal = NOfvec3;
		SOfFrameState.distance = VectorMath.dot(QOfvec3, NOfvec3);
		Object unused = null;
		m = savedMatrix;
		l = mulResult;
		right = m;

		// Copies into savedMatrix before flattening so projectPoint reads a stable copy after
		// mulResult is reused.
		for (int k = 0; k < 4; ++k) {
			for (int j = 0; j < 4; ++j) {
				right[k][j] = l[k][j];
			}
		}

		stateA.normal = stateB.normal;
		stateA.distance = stateB.distance;
		m = savedMatrix;
		l = m;
		int[] Ofm = savedFlat;

		// Row-major flattening: element [row][col] lands at index row*4+col, so row 3
		// (translation) is indices 12 to 15.
		for (int j = 0; j < 4; ++j) {
			for (int i = 0; i < 4; ++i) {
				Ofm[(j << 2) + i] = m[j][i];
			}
		}

	}

	/**
	 * Returns the frame count read, or 0 if reading fails before the header. A failure midway
	 * leaves later frames zeroed but still returns the full count.
	 */
	public static int loadFrames(String fileName, int xCount, int yCount) {
		InputStream BOfc = Application.instance.getClass().getResourceAsStream(fileName);
		DataInputStream dInput = new DataInputStream(BOfc);
		int i = 0;

		try {
			// Each frame is a 4x3 matrix of 16.16 values followed by one int duration.
			frames = new int[i = dInput.readInt()][4][3];
			frameDurations = new int[i];

			for (int i1 = 0; i1 < i; ++i1) {
				for (int i2 = 0; i2 < 4; ++i2) {
					for (int i3 = 0; i3 < 3; ++i3) {
						frames[i1][i2][i3] = dInput.readInt();
						if (i2 == 3) {
							// Only the translation row is scaled by 6553/65536, roughly one tenth,
							// for example 655360 becomes 65530.
							frames[i1][i2][i3] = MathUtil.mul(frames[i1][i2][i3], 6553);
						}

						if (i2 == 3 && i3 == 2) {
							frames[i1][i2][i3] = frames[i1][i2][i3];
						}
					}
				}

				frameDurations[i1] = dInput.readInt();
			}
		} catch (Exception ignored) {

		} finally {
			try {
				dInput.close();
			} catch (Exception ignored) {
			}
		}

		return i;
	}

	/**
	 * Scale is half the viewport because projected coordinates in 0..2 (16.16) are multiplied by
	 * it; x and y are ignored and the offsets reset to 0.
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
	 * The three axis vectors become columns, and the last row holds their negated dot products
	 * with the eye position, so the eye maps to the origin.
	 */
	public static void buildViewMatrix(int[][] p_transform, int[] p_vectorer, int[] p_vectorer1, int[] p_vectorer2,
	                                   int[] p_vectorer3) {
		p_transform[0][0] = p_vectorer1[0];
		p_transform[1][0] = p_vectorer1[1];
		p_transform[2][0] = p_vectorer1[2];
		p_transform[0][1] = p_vectorer2[0];
		p_transform[1][1] = p_vectorer2[1];
		p_transform[2][1] = p_vectorer2[2];
		p_transform[0][2] = p_vectorer3[0];
		p_transform[1][2] = p_vectorer3[1];
		p_transform[2][2] = p_vectorer3[2];
		p_transform[3][0] = -VectorMath.dot(p_vectorer1, p_vectorer);
		p_transform[3][1] = -VectorMath.dot(p_vectorer2, p_vectorer);
		p_transform[3][2] = -VectorMath.dot(p_vectorer3, p_vectorer);
		p_transform[0][3] = 0;
		p_transform[1][3] = 0;
		p_transform[2][3] = 0;
		p_transform[3][3] = 65536;
	}

	public static void buildProjectionMatrix(int[][] p_transform, int nearPlane, int farPlane, int fov, int aspect) {
		// Half the field of view; its cotangent scales the y axis
		int fovRAD = MathUtil.scale(fov, 32768);
		// Adding 4194304 shifts the angle to give the cosine, so p/q is the cotangent; this
		// depends on MathUtil's angle units.
		int p = MathUtil.sin(fovRAD + 4194304);
		int q = MathUtil.sin(fovRAD);
		int p_de_q = MathUtil.div(p, q);
		int a_div_b = MathUtil.div(p_de_q, aspect);
		// farPlane must differ from nearPlane or this divides by zero.
		int c_div_d = MathUtil.div(farPlane, farPlane - nearPlane);
		p_transform[0][0] = a_div_b;
		p_transform[0][1] = 0;
		p_transform[0][2] = 0;
		p_transform[0][3] = 0;
		p_transform[1][0] = 0;
		p_transform[1][1] = p_de_q;
		p_transform[1][2] = 0;
		p_transform[1][3] = 0;
		p_transform[2][0] = 0;
		p_transform[2][1] = 0;
		p_transform[2][2] = c_div_d;
		// The 65536 in [2][3] copies view depth into w, which projectPoint divides by.
		p_transform[2][3] = 65536;
		p_transform[3][0] = 0;
		p_transform[3][1] = 0;
		p_transform[3][2] = -MathUtil.mul(c_div_d, nearPlane);
		p_transform[3][3] = 0;
	}

	// Projects a point to screen space; returns false when it lies behind the viewer
	public static boolean projectPoint(int[] projectPoint, int[] p_vector) {
		int[] Otransform = savedFlat;
		int[] Ovector = p_vector;
		int[] projectPoint1 = projectPoint;
		projectPoint[0] = (MathUtil.mul(Ovector[0], Otransform[0]) + MathUtil.mul(Ovector[1], Otransform[4]) + MathUtil.mul(Ovector[2], Otransform[8]) + Otransform[12]);
		projectPoint1[1] = (MathUtil.mul(Ovector[0], Otransform[1]) + MathUtil.mul(Ovector[1], Otransform[5]) + MathUtil.mul(Ovector[2], Otransform[9]) + Otransform[13]);
		projectPoint1[2] = (MathUtil.mul(Ovector[0], Otransform[2]) + MathUtil.mul(Ovector[1], Otransform[6]) + MathUtil.mul(Ovector[2], Otransform[10]) + Otransform[14]);
		projectPoint1[3] = (MathUtil.mul(Ovector[0], Otransform[3]) + MathUtil.mul(Ovector[1], Otransform[7]) + MathUtil.mul(Ovector[2], Otransform[11]) + Otransform[15]);
		// A w of zero makes this divide by zero.
		int invW = MathUtil.div(65536, projectPoint1[3]);
		// Negating and adding 65536 maps -1..1 to 0..2 before scaling by half the viewport.
		projectPoint1[0] = MathUtil.mul(projectPoint1[0], -invW) + 65536;
		projectPoint1[0] = projectPoint1[0] * scaleX + offsetX;
		projectPoint1[1] = MathUtil.mul(projectPoint1[1], -invW) + 65536;
		projectPoint1[1] = projectPoint1[1] * scaleY + offsetY;
		projectPoint1[2] = MathUtil.mul(projectPoint1[2], invW);
		projectPoint1[3] = invW;
		return projectPoint1[2] >= 0;
	}

}
