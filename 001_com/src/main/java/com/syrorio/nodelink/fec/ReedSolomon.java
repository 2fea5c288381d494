package com.syrorio.nodelink.fec;

/**
 * Reed-Solomon erasure code over GF(256) (polynomial 0x11D): dataShards shards of data and parityShards shards of
 * parity, all the same length; any dataShards of them give back the rest. The code is systematic: its matrix
 * is a Vandermonde matrix times the inverse of its top square, so the data rows are the identity.
 */
public class ReedSolomon {

	private static final int[] EXP = new int[512];
	private static final int[] LOG = new int[256];

	static {
		int x = 1;
		for (int i = 0; i < 255; i++) {
			EXP[i] = x;
			LOG[x] = i;
			x <<= 1;
			if (x >= 256) x ^= 0x11D;
		}
		for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
	}

	static int mul(int a, int b) {
		return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
	}

	static int inv(int a) {
		return EXP[255 - LOG[a]];
	}

	static int pow(int a, int n) {
		if (n == 0) return 1;
		if (a == 0) return 0;
		return EXP[(LOG[a] * n) % 255];
	}

	private final int dataShards;
	private final int totalShards;
	private final int[][] matrix;

	private ReedSolomon(int dataShards, int parityShards) {
		this.dataShards = dataShards;
		this.totalShards = dataShards + parityShards;
		if (totalShards > 256) throw new IllegalArgumentException("At most 256 shards");
		int[][] v = new int[totalShards][dataShards];
		for (int r = 0; r < totalShards; r++) for (int c = 0; c < dataShards; c++) v[r][c] = pow(r, c);
		int[][] top = new int[dataShards][];
		for (int r = 0; r < dataShards; r++) top[r] = v[r].clone();
		matrix = multiply(v, invert(top));
	}

	public static ReedSolomon create(int dataShards, int parityShards) {
		return new ReedSolomon(dataShards, parityShards);
	}

	/** Computes the parity shards (the last ones) from the data shards, over byteCount bytes from offset. */
	public void encodeParity(byte[][] shards, int offset, int byteCount) {
		for (int r = dataShards; r < totalShards; r++) encodeRow(matrix[r], shards, shards[r], offset, byteCount);
	}

	/** Fills in the shards not marked present, from at least dataShards present ones. */
	public void decodeMissing(byte[][] shards, boolean[] shardPresent, int offset, int byteCount) {
		int[] rows = new int[dataShards];
		int n = 0;
		for (int i = 0; i < totalShards && n < dataShards; i++) if (shardPresent[i]) rows[n++] = i;
		if (n < dataShards) throw new IllegalArgumentException("Not enough shards present");
		int[][] sub = new int[dataShards][];
		byte[][] inputs = new byte[dataShards][];
		for (int i = 0; i < dataShards; i++) {
			sub[i] = matrix[rows[i]].clone();
			inputs[i] = shards[rows[i]];
		}
		int[][] decode = invert(sub);
		for (int d = 0; d < dataShards; d++) {
			if (!shardPresent[d]) encodeRow(decode[d], inputs, shards[d], offset, byteCount);
		}
		for (int p = dataShards; p < totalShards; p++) {
			if (!shardPresent[p]) encodeRow(matrix[p], shards, shards[p], offset, byteCount);
		}
	}

	/** out = sum over i of row[i] * inputs[i], for each byte. */
	private void encodeRow(int[] row, byte[][] inputs, byte[] out, int offset, int byteCount) {
		for (int b = offset; b < offset + byteCount; b++) {
			int acc = 0;
			for (int i = 0; i < dataShards; i++) acc ^= mul(row[i], inputs[i][b] & 0xFF);
			out[b] = (byte) acc;
		}
	}

	private static int[][] multiply(int[][] a, int[][] b) {
		int[][] c = new int[a.length][b[0].length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < b[0].length; j++) {
				int acc = 0;
				for (int k = 0; k < b.length; k++) acc ^= mul(a[i][k], b[k][j]);
				c[i][j] = acc;
			}
		return c;
	}

	/** Gauss-Jordan inversion of a square matrix. */
	private static int[][] invert(int[][] m) {
		int n = m.length;
		int[][] a = new int[n][2 * n];
		for (int i = 0; i < n; i++) {
			System.arraycopy(m[i], 0, a[i], 0, n);
			a[i][n + i] = 1;
		}
		for (int col = 0; col < n; col++) {
			int pivot = col;
			while (pivot < n && a[pivot][col] == 0) pivot++;
			if (pivot == n) throw new IllegalArgumentException("Matrix is singular");
			int[] t = a[pivot];
			a[pivot] = a[col];
			a[col] = t;
			int scale = inv(a[col][col]);
			for (int j = 0; j < 2 * n; j++) a[col][j] = mul(a[col][j], scale);
			for (int r = 0; r < n; r++) {
				if (r != col && a[r][col] != 0) {
					int f = a[r][col];
					for (int j = 0; j < 2 * n; j++) a[r][j] ^= mul(f, a[col][j]);
				}
			}
		}
		int[][] out = new int[n][n];
		for (int i = 0; i < n; i++) System.arraycopy(a[i], n, out[i], 0, n);
		return out;
	}
}
