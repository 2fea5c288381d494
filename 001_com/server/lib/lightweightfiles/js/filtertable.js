/*
 * The web console's script (SDemoHtml puts it in each page's head).
 * filter(text, name): the filter fields call it as they are typed in; each table row that holds an element
 * named name stays shown if that element's text contains text (case ignored), else it is hidden.
 * findPos(element): the element's distance from the top of the page, to scroll to it.
 */
function filter(text, name) {
	var wanted = text.toLowerCase();
	var elements = document.getElementsByName(name);
	for (var i = 0; i < elements.length; i++) {
		var row = elements[i];
		while (row && row.tagName != 'TR') row = row.parentNode;
		if (row) row.style.display = elements[i].textContent.toLowerCase().indexOf(wanted) == -1 ? 'none' : '';
	}
}

function findPos(element) {
	var top = 0;
	for (; element; element = element.offsetParent) top += element.offsetTop;
	return top;
}
