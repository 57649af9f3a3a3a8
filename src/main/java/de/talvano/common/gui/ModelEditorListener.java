package de.talvano.common.gui;

/**
 * listener notified when the data of an editor changes.
 */
public interface ModelEditorListener {
  /**
   * Called after the editor's data changed; the call says nothing about what changed.
   */
  public void editorDataChanged();
}
