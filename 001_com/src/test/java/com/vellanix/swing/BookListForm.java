package com.vellanix.swing;

/** The list form of ListFormTest: resource/com/vellanix/swing/BookListForm.properties on BookBean */
public class BookListForm extends AbstractSimpleListForm {
}
