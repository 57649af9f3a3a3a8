package de.talvano.common.gui;

/**
 * returns the instruction content of an editor component, showing user what he should do with it.
 */
public interface UsageInstructionProvider {

  /**
   * should return the usage instructions of the editor component.
   * @return string with instructions.
   */
  String usageInstruction();
}
