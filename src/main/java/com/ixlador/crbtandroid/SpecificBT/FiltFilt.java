/*
 * Filters a signal forward and then backward with the same IIR coefficients, so the phase shifts
 * of the two passes cancel, and returns a float array as long as the input. doFiltfilt divides the
 * coefficients by a[0] and pads both ends of the data with odd reflections. It computes the start
 * state once with steadyState, then runs filter over the padded signal, reverses it, filters again
 * and reverses back before cutting out the middle. Each pass scales the start state by its own
 * first sample, so a signal that begins at a steady level starts without a transient.
 */
package com.ixlador.crbtandroid.SpecificBT;

/**
 * Zero-phase forward-backward IIR filtering, as MATLAB's filtfilt does.
 */
public class FiltFilt {

	/**
	 * a[0] must be nonzero, since every coefficient is divided by it, and the shorter of b and a
	 * is padded with zeros to length n. With three coefficients each, n = 3 and nfact = 6, so
	 * twelve samples become a padded signal of 24.
	 */
	public static float[] doFiltfilt(float[] data, float[] b, float[] a) {
		int n = Math.max(b.length, a.length);
		double[] bn = new double[n];
		double[] an = new double[n];
		for (int i = 0; i < b.length; i++) bn[i] = b[i] / a[0];
		for (int i = 0; i < a.length; i++) an[i] = a[i] / a[0];

		int nfact = 3 * (n - 1);
		// The front reflection reads data[nfact], so the data needs at least nfact + 1 samples.
		if (data.length <= nfact) {
			throw new IllegalArgumentException("Data must be longer than " + nfact + " samples (3 times the filter order)");
		}

		// odd reflection of nfact samples at both ends
		double[] x = new double[data.length + 2 * nfact];
		int last = data.length - 1;
		for (int i = 0; i < nfact; i++) {
			x[i] = 2 * data[0] - data[nfact - i];
			x[nfact + data.length + i] = 2 * data[last] - data[last - 1 - i];
		}
		for (int i = 0; i < data.length; i++) x[nfact + i] = data[i];

		double[] zi = steadyState(bn, an);
		filter(bn, an, zi, x);
		// The backward pass starts from the first sample of the reversed signal, which is the last
		// forward output; the second reverse restores time order.
		reverse(x);
		filter(bn, an, zi, x);
		reverse(x);

		float[] out = new float[data.length];
		// Only the middle data.length samples are kept, dropping nfact padded samples at each end.
		for (int i = 0; i < data.length; i++) out[i] = (float) x[nfact + i];
		return out;
	}

	// the direct form II transposed state zi that solves (I - A) zi = B
	private static double[] steadyState(double[] b, double[] a) {
		// m is the filter order. Row i gets 1 on the diagonal, a[i+1] added in column 0, -1 just
		// right of the diagonal, and the right side in column m. With one coefficient each, m is 0
		// and zi is empty, so filter only scales by b[0].
		int m = b.length - 1;
		double[][] mat = new double[m][m + 1];
		for (int i = 0; i < m; i++) {
			mat[i][i] = 1;
			mat[i][0] += a[i + 1];
			if (i + 1 < m) mat[i][i + 1] = -1;
			mat[i][m] = b[i + 1] - a[i + 1] * b[0];
		}
		// Gaussian elimination with partial pivoting
		for (int c = 0; c < m; c++) {
			int p = c;
			for (int r = c + 1; r < m; r++) if (Math.abs(mat[r][c]) > Math.abs(mat[p][c])) p = r;
			double[] t = mat[c]; mat[c] = mat[p]; mat[p] = t;
			// Rows above the pivot are cleared as well as rows below, so the matrix ends diagonal.
			// Example: b = {0.2929, 0.5858, 0.2929} and a = {1, 0, 0.1716} give z0 - z1 = 0.5858
			// and 0.1716 z0 + z1 = 0.2426, so zi ≈ {0.7071, 0.1213}; a constant c then leaves the
			// first step as 0.2929c + 0.7071c = c.
			for (int r = 0; r < m; r++) {
				if (r == c) continue;
				double f = mat[r][c] / mat[c][c];
				for (int k = c; k <= m; k++) mat[r][k] -= f * mat[c][k];
			}
		}
		double[] zi = new double[m];
		for (int i = 0; i < m; i++) zi[i] = mat[i][m] / mat[i][i];
		return zi;
	}

	// filters x in place, starting from zi scaled by the first sample
	private static void filter(double[] b, double[] a, double[] zi, double[] x) {
		// In this direct form II transposed step each output is b[0]·x plus the first state. Each
		// state becomes the next state plus b·x minus a·y, and the last state has no next one.
		// Every x[i] is read before it is overwritten, which is what lets the filter work in
		// place.
		int m = zi.length;
		double[] z = new double[m];
		for (int i = 0; i < m; i++) z[i] = zi[i] * x[0];
		for (int i = 0; i < x.length; i++) {
			double xi = x[i];
			double yi = b[0] * xi + (m > 0 ? z[0] : 0);
			for (int k = 0; k < m - 1; k++) z[k] = b[k + 1] * xi + z[k + 1] - a[k + 1] * yi;
			if (m > 0) z[m - 1] = b[m] * xi - a[m] * yi;
			x[i] = yi;
		}
	}

	private static void reverse(double[] x) {
		for (int i = 0, j = x.length - 1; i < j; i++, j--) {
			double t = x[i]; x[i] = x[j]; x[j] = t;
		}
	}
}
