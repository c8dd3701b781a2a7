/*
 * Complex number whose operations return new values and leave the receiver unchanged.
 */
package com.appspot.downsample;

public class Complex {
	double dReal;
	double dImag;

	public Complex(double dReal, double dImag) {
		this.dReal = dReal;
		this.dImag = dImag;
	}

	/**
	 * For example, (1+2i)(3+4i) gives 3−8 = −5 real and 4+6 = 10 imaginary.
	 */
	public Complex Mult(Complex c) {
		return new Complex(dReal * c.dReal - dImag * c.dImag, dReal * c.dImag + dImag * c.dReal);
	}

	public Complex Conjugate() {
		return new Complex(dReal, -dImag);
	}
}
