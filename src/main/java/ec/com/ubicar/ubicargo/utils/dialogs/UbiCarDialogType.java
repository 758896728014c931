/*
 * Tags what a yes/no dialog concerns, so one listener tells answers apart.
 */
package ec.com.ubicar.ubicargo.utils.dialogs;

public enum UbiCarDialogType
{
	SAVE,
	PRINT,
	COMMUNICATION,
	SYNC
}
