/*
 * Wraps a StringBuilder so text can be built from string resources as well as ordinary values.
 * appendRes looks up a resource string through the Context given at construction. Every other
 * method forwards to the StringBuilder method of the same name and returns this, so calls can be
 * chained, and toString yields the text built so far.
 */
package com.rennevia.text;

import android.content.Context;

public class ResStringBuilder {
  /**
   * Only appendRes uses this, to resolve resource ids, and it is held for this object's whole
   * life.
   */
  private Context context;
  /**
   * Holds all the text, and every method below changes it in place.
   */
  private StringBuilder builder;

  public ResStringBuilder(Context context) {
    this.context = context;
    builder = new StringBuilder();
  }

  /**
   * capacity only presizes the buffer, which still starts empty.
   */
  public ResStringBuilder(Context context, int capacity) {
    this.context = context;
    builder = new StringBuilder(capacity);
  }

  public ResStringBuilder(Context context, CharSequence seq) {
    this.context = context;
    builder = new StringBuilder(seq);
  }

  public ResStringBuilder(Context context, String str) {
    this.context = context;
    builder = new StringBuilder(str);
  }

  /**
   * Context.getString throws Resources.NotFoundException for an unknown id, and then nothing is
   * appended.
   */
  public ResStringBuilder appendRes(int stringResId) {
    builder.append(context.getString(stringResId));
    return this;
  }

  public ResStringBuilder append(boolean b) {
    builder.append(b);
    return this;
  }

  public ResStringBuilder append(char c) {
    builder.append(c);
    return this;
  }

  public ResStringBuilder append(int i) {
    builder.append(i);
    return this;
  }

  public ResStringBuilder append(long l) {
    builder.append(l);
    return this;
  }

  public ResStringBuilder append(float f) {
    builder.append(f);
    return this;
  }

  public ResStringBuilder append(double d) {
    builder.append(d);
    return this;
  }

  /**
   * Appends String.valueOf(obj), so a null reference adds the four characters null.
   */
  public ResStringBuilder append(Object obj) {
    builder.append(obj);
    return this;
  }

  public ResStringBuilder append(String str) {
    builder.append(str);
    return this;
  }

  public ResStringBuilder append(StringBuffer sb) {
    builder.append(sb);
    return this;
  }

  public ResStringBuilder append(char[] chars) {
    builder.append(chars);
    return this;
  }

  /**
   * Copies len chars starting at offset; bounds outside the array throw IndexOutOfBoundsException
   * from the wrapped builder.
   */
  public ResStringBuilder append(char[] str, int offset, int len) {
    builder.append(str, offset, len);
    return this;
  }

  public ResStringBuilder append(CharSequence csq) {
    builder.append(csq);
    return this;
  }

  /**
   * end is exclusive, so start 1 and end 3 on "abcd" append "bc".
   */
  public ResStringBuilder append(CharSequence csq, int start, int end) {
    builder.append(csq, start, end);
    return this;
  }

  public ResStringBuilder appendCodePoint(int codePoint) {
    builder.appendCodePoint(codePoint);
    return this;
  }

  /**
   * end is exclusive and is cut to the current length, so delete(2, 100) on "hello" leaves "he".
   */
  public ResStringBuilder delete(int start, int end) {
    builder.delete(start, end);
    return this;
  }

  public ResStringBuilder deleteCharAt(int index) {
    builder.deleteCharAt(index);
    return this;
  }

  public ResStringBuilder insert(int offset, boolean b) {
    builder.insert(offset, b);
    return this;
  }

  public ResStringBuilder insert(int offset, char c) {
    builder.insert(offset, c);
    return this;
  }

  public ResStringBuilder insert(int offset, int i) {
    builder.insert(offset, i);
    return this;
  }

  public ResStringBuilder insert(int offset, long l) {
    builder.insert(offset, l);
    return this;
  }

  public ResStringBuilder insert(int offset, float f) {
    builder.insert(offset, f);
    return this;
  }

  public ResStringBuilder insert(int offset, double d) {
    builder.insert(offset, d);
    return this;
  }

  public ResStringBuilder insert(int offset, Object obj) {
    builder.insert(offset, obj);
    return this;
  }

  public ResStringBuilder insert(int offset, String str) {
    builder.insert(offset, str);
    return this;
  }

  public ResStringBuilder insert(int offset, char[] ch) {
    builder.insert(offset, ch);
    return this;
  }

  /**
   * strOffset and strLen pick the slice of str that is inserted at offset.
   */
  public ResStringBuilder insert(int offset, char[] str, int strOffset, int strLen) {
    builder.insert(offset, str, strOffset, strLen);
    return this;
  }

  public ResStringBuilder insert(int offset, CharSequence s) {
    builder.insert(offset, s);
    return this;
  }

  public ResStringBuilder insert(int offset, CharSequence s, int start, int end) {
    builder.insert(offset, s, start, end);
    return this;
  }

  public ResStringBuilder replace(int start, int end, String str) {
    builder.replace(start, end, str);
    return this;
  }

  /**
   * Reverses by code point, so surrogate pairs keep their order.
   */
  public ResStringBuilder reverse() {
    builder.reverse();
    return this;
  }

  @Override
  public String toString() {
    // Returns a new String, which later appends do not change.
    return builder.toString();
  }
}
