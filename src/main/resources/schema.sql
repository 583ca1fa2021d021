-- Schema of the org-structure database. H2 in Oracle mode stands in for the Oracle server and runs
-- this script at each connect (INIT=RUNSCRIPT), so every statement is idempotent.
create sequence if not exists tab_org_seq start with 1000;

create table if not exists tab_org (
  org_no integer primary key, org_name varchar(200), short_name varchar(100), account varchar(100),
  dim_no integer, domain_no integer, limit integer, root integer, typeno integer, category integer,
  order_no integer, begin_time timestamp, end_time timestamp, operator varchar(50), oper_date timestamp);

create table if not exists tab_org_structure (
  begin_time timestamp, org_no integer, pid integer, end_time timestamp, paths varchar(2000));

create table if not exists tab_org_relation (
  begin_time timestamp, highorgno integer, loworgno integer, type_no integer, dim_no integer,
  end_time timestamp, operator varchar(50), oper_date timestamp);

create table if not exists tab_member_org_relation (
  container_no integer, eff_date timestamp, member_no varchar(50), org_no integer,
  auth_staff integer, ineff_date timestamp, domain_no integer);

create table if not exists tab_member_container (container_no integer primary key, table_name varchar(50));

-- The member table of container 1.
create table if not exists tab_employee (emp_no varchar(50) primary key, emp_name varchar(100));
merge into tab_member_container key (container_no) values (1, 'tab_employee');

create table if not exists tab_org_virtual (
  org_no integer primary key, org_name varchar(200), product_no integer, domain_no integer,
  begin_time timestamp, end_time timestamp, rel_org_no integer, operator varchar(50),
  oper_date timestamp, is_trans char(1));

create table if not exists tab_org_structure_virtual (
  begin_time timestamp, org_no integer, pid integer, end_time timestamp);

create table if not exists tab_data_auths (
  operator varchar(50), opertype integer, modelno integer, domain_no integer, audits integer,
  auths varchar(4000), tactics integer);

create table if not exists t_sys_variables (signs varchar(50), groups varchar(50), value varchar(500));

create table if not exists tab_expac_project_mreport (
  months integer, items varchar(4000), mcounts integer, keys varchar(500), pay_type integer,
  project_type integer, project_pid integer, org_no integer, project_no integer);

-- Each org in effect now, with its parent in effect now.
create view if not exists view_org_info as
select o.org_no, o.org_name, o.account, s.pid, s.paths, o.root, o.domain_no, o.dim_no, o.typeno,
  o.category, o.order_no
from tab_org o join tab_org_structure s on s.org_no = o.org_no
where o.begin_time <= localtimestamp and (o.end_time is null or o.end_time >= localtimestamp)
  and s.begin_time <= localtimestamp and (s.end_time is null or s.end_time >= localtimestamp);

-- The container-1 members in effect now.
create view if not exists view_orgemp_list_1 as
select r.member_no as emp_no, e.emp_name, r.org_no, o.org_name, r.domain_no, o.dim_no, r.auth_staff
from tab_member_org_relation r join tab_org o on o.org_no = r.org_no
  left join tab_employee e on e.emp_no = r.member_no
where r.container_no = 1 and r.eff_date <= localtimestamp
  and (r.ineff_date is null or r.ineff_date >= localtimestamp);

-- Each virtual org in effect, with its current parent as dept_no.
create view if not exists view_org_virtual_info as
select v.org_no, v.org_name, s.pid as dept_no, v.domain_no, v.product_no
from tab_org_virtual v join tab_org_structure_virtual s on s.org_no = v.org_no
where v.begin_time <= localtimestamp and (v.end_time is null or v.end_time >= localtimestamp)
  and s.begin_time <= localtimestamp and (s.end_time is null or s.end_time >= localtimestamp);

-- Formal orgs (otype 1) and virtual orgs (otype 2), whose paths continue their parent's.
create view if not exists view_vorg_info as
select org_no, org_name, pid, paths, '1' as otype, domain_no, order_no, dim_no, 0 as product_no, typeno
from view_org_info
union all
select v.org_no, v.org_name, v.dept_no, p.paths || ',' || v.org_no, '2', v.domain_no, 1000, p.dim_no,
  v.product_no, 30
from view_org_virtual_info v join view_org_info p on p.org_no = v.dept_no;

-- The container-1 members of virtual orgs.
create view if not exists view_vorgemp_list_1 as
select r.member_no as emp_no, e.emp_name, r.org_no
from tab_member_org_relation r join tab_org_virtual v on v.org_no = r.org_no
  left join tab_employee e on e.emp_no = r.member_no
where r.container_no = 1 and (r.ineff_date is null or r.ineff_date >= localtimestamp);
