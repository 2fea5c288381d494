/*
 * Holds the build timestamp as YMD and HMS strings. main prints the timestamp and asks for
 * confirmation when it differs from the private test copies.
 */
package com.syrorio;

import javax.swing.JOptionPane;

public class BuildDate
{

	public static String YMD="20170331";
	public static String HMS="081540";

	private static String TEST1="20170331";
	private static String TEST2="081540";



	public static void main(String[] ss)
	{
		System.out.println(YMD+"-"+HMS);

		// Exits 0 only on Yes (option 0). No, Cancel or closing the dialog exit 1, and matching
		// values let main return normally.
		if (!YMD.equals(TEST1) || !HMS.equals(TEST2))
			if (0==JOptionPane.showConfirmDialog(null, "NOTE! Build date is "+YMD+"-"+HMS+"\nIs this CORRECT?", "Build Date Check", JOptionPane.YES_NO_CANCEL_OPTION))
				System.exit(0);
			else
				System.exit(1);
	}

}
