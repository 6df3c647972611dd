// Scripts of the contacts page.

/** What the page script hands over: groupJson, the contact groups ([{group, name}]) as JSON. */
var Application = {};

/** Blocks or unblocks the contact (url); called without one when the page starts, with nothing to do. */
function blockCheck(url) {
    if (url && confirm('确定要变更此联系人的状态吗？'))
        postForm(url, {});
}

/** Picks a contact group: into the input of that id, or (moveContacts) moves the checked contacts to it. */
function selectGroup(target) {
    var groups = JSON.parse(Application.groupJson || '[]');
    var list = $.map(groups, function (item) { return item.group + ' ' + item.name; }).join('\n');
    var value = prompt('请输入通讯组别代码\n' + list, '');
    if (value === null)
        return;
    if (target !== 'moveContacts') {
        $('#' + target).val(value);
        return;
    }
    var form = document.getElementById('moveForm');
    if (!form)
        return;
    setHidden(form, 'moveGroup', value);
    form.submit();
}
