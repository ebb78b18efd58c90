/*
 * Empty base type that InstructionEntity extends; it declares no members.
 */
package com.selmetix.bluetooth.instruction;

public class BaseInstruction {
}
