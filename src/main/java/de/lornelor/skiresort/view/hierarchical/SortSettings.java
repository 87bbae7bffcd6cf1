/*
 * Index of the chosen sort option, default 0, within sortFields.
 */
package de.lornelor.skiresort.view.hierarchical;

import java.util.List;

class SortSettings
{
	int sortField=0;
	List<SortField> sortFields;
}
