/*
 * Wraps a CharSequence so that reading characters throws a RuntimeException once the current
 * thread is interrupted, letting a regex match over it be abandoned.
 */
package com.gargoylesoftware.htmlunit.util;

class InterruptibleCharSequence implements CharSequence {
    CharSequence delegate;

    public InterruptibleCharSequence(CharSequence delegate) {
      super();
      this.delegate = delegate;
    }

    public char charAt(int index) {
      // Checked on every read, because regex matching walks the input through charAt.
      if (Thread.currentThread().isInterrupted())
        throw new RuntimeException("Interrupted!");
      return delegate.charAt(index);
    }

    public int length() {
      return delegate.length();
    }

    public CharSequence subSequence(int start, int end) {
      // Wrapped again so matching on a sub-sequence keeps the interrupt check.
      return new InterruptibleCharSequence(delegate.subSequence(start, end));
    }

    public String toString() {
      return delegate.toString();
    }
  }
