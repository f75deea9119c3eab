package com.zenrador.test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import jxl.Cell;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;

public class Excel {
	public static void main(String[] args) {
		try {
			File file = new File("D:/test.xls");
			Workbook mWorkbook = Workbook.getWorkbook(file); // Tạo một Workbook từ file excel
			Sheet mSheet = null; // Tạo một Sheet
			for (int i = 0; i < mWorkbook.getNumberOfSheets(); i++) {
				mSheet = mWorkbook.getSheet(i); // Sheet tại vị trí i
				System.out.println(mSheet);
				// Sheets with no rows are skipped. For the others, getCell(1, 0) reads cell B1.
				if (mSheet.getRows() != 0) {
					/** Row data **/
					Cell cell = mSheet.getCell(1, 0);
					System.out.println(cell); // mSheet.getCell(cột, hàng): getCell(0, i) tương
					// ứng với ô A(i+1)
					System.out.println(cell.getContents());
					/**
					 * GIỜ VIỆT NAM : +7
					 */
					TimeZone.setDefault(new SimpleTimeZone(7 * 60 * 60 * 1000,
							"Ha noi/Viet Nam"));
					// This is created after the JVM-wide default zone is set to UTC+7
					// (7*60*60*1000 = 25,200,000 ms), so it formats in that zone.
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"dd/MM/yyyy HH:mm:ss");
					// Throws ClassCastException unless B1 holds a date. The outer catch only
					// prints the stack trace.
					DateCell datec = ((DateCell) cell);
					System.out.println(((SimpleDateFormat)datec.getDateFormat()).toPattern());
					System.out.println(datec.getDate());
					String strCellValue = datec.getDateFormat().format(
							datec.getDate()); // Định dạng để lấy giờ tùy ý.
					System.out.println(strCellValue);
					String strCellValue1 = dateFormat.format(datec.getDate()); // Định dạng để lấy giờ tùy ý.
					System.out.println(strCellValue1);

				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
