-- Stand-in of the platform's data: a sample for the example (EAS stand-in on 127.0.0.1:8099).
insert into bas_easconfig values (1, '127.0.0.1', '8099', 'eas', 'secret', 'eas', 'dc01', 'L2', '1');
insert into bos_user values (1, '张三');
insert into bd_currency values (7, 'CNY', '人民币', 2);
insert into bos_org values (100, '共享中心', '示例有限公司', '91110000000000000X', '1');
insert into perm_userorg values (1, 100);
insert into sys_integration values (1, 'bos_user', '1', 'easUser1'), (1, 'bos_person', '1', 'easPerson1'),
    (1, 'bd_currency', '7', 'easCNY');
insert into task_task (id, billid, assignid, sscid, personid, pooltype) values (1001, 'B001', 'A001', 100, 1, 'processing');
