/*
 * A plain text document that rejects any insertion that would push its length past a set maximum.
 */
package com.vellanix.swing;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LimitedDocument extends PlainDocument{
   protected int miMaxLength = -1; // negative means no length limit

   public LimitedDocument(){
     super();
   }
   public LimitedDocument(int iMaxLength){
     super();
     setMaxLength(iMaxLength);
   }
   public void setMaxLength(int iMaxLength){
      miMaxLength = iMaxLength;
   }
   public int getMaxLength(){
      return miMaxLength;
   }
   public void insertString( int iOffset, String strInsert, AttributeSet attrib) throws BadLocationException {
      // With a limit, an insert is all or nothing. At limit 5 with 3 characters held, "ab" is
      // inserted, but "abc" is silently dropped, and null text is ignored.
      if(miMaxLength >= 0){
         if (strInsert != null && ( (getLength() + strInsert.length()) <= miMaxLength)) {
           super.insertString(iOffset, strInsert, attrib);
         }
      }else super.insertString(iOffset, strInsert, attrib);
   }
}
