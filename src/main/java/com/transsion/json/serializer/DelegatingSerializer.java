package com.transsion.json.serializer;

/**
 * Keeps the value on the context's object stack while another serializer writes it.
 */
public class DelegatingSerializer extends AbstractSerializer {

  protected final Serializer delegate;

  public DelegatingSerializer(Serializer delegate) {
    this.delegate = delegate;
  }

  @Override
  public Boolean isInline() {
    // Inline status follows the wrapped serializer, so wrapping never changes whether a key is
    // written.
    return delegate instanceof Inline && ((Inline) delegate).isInline();
  }

  @Override
  public void write(Object object) {
    // The value stays at the head of the object stack only while the delegate writes it.
    writer().getObjectStack().addFirst(object);
    delegate.write(object);
    writer().getObjectStack().removeFirst();
  }

}
