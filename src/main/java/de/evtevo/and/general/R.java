package de.evtevo.and.general;

public final class R
{
    private R()
    {
    }

    public static final class string
    {
        private string()
        {
        }

        public static final int
        app_name = 2131492864 // 0x7f0c0000
                ,
        common_dialogs_check_app_settings = 2131492866 // 0x7f0c0002
                ,
        common_dialogs_missing_permission = 2131492867 // 0x7f0c0003
                ,
        common_dialogs_settings = 2131492868 // 0x7f0c0004
                ,
        common_dialogs_title_error = 2131492869 // 0x7f0c0005
                ,
        common_text_cancel = 2131492888 // 0x7f0c0018
                ,
        common_text_change = 2131492889 // 0x7f0c0019
                ,
        common_text_delete = 2131492890 // 0x7f0c001a
                ,
        common_text_edit = 2131492891 // 0x7f0c001b
                ,
        common_text_error = 2131492892 // 0x7f0c001c
                ,
        common_text_error_prefix = 2131492893 // 0x7f0c001d
                ,
        common_text_info = 2131492894 // 0x7f0c001e
                ,
        common_text_name = 2131492895 // 0x7f0c001f
                ,
        common_text_ok = 2131492896 // 0x7f0c0020
                ,
        common_text_save = 2131492897 // 0x7f0c0021
                ,
        common_text_store = 2131492898 // 0x7f0c0022
                ,
        list_manager_dialogs_data_error_no_detail = 2131492903 // 0x7f0c0027
                ,
        list_manager_dialogs_data_error_no_name = 2131492904 // 0x7f0c0028
                ,
        list_manager_dialogs_data_error_title = 2131492905 // 0x7f0c0029
                ,
        list_manager_dialogs_field_detail_title = 2131492906 // 0x7f0c002a
                ,
        list_manager_dialogs_field_name_title = 2131492907 // 0x7f0c002b
                ,
        list_manager_dialogs_title_add = 2131492908 // 0x7f0c002c
                ,
        list_manager_dialogs_title_delete = 2131492909 // 0x7f0c002d
                ,
        list_manager_dialogs_title_edit = 2131492910 // 0x7f0c002e
                ;
    }

    public static final class layout
    {
        private layout()
        {
        }

        public static final int
        list_manager_dialogs = 2131296264 // 0x7f090008
                ;
    }

    public static final class id
    {
        private id()
        {
        }

        public static final int
        list_manager_dialogs_field_detail = 2131165211 // 0x7f07001b
                ,
        list_manager_dialogs_field_detail_title = 2131165212 // 0x7f07001c
                ,
        list_manager_dialogs_field_name = 2131165213 // 0x7f07001d
                ,
        list_manager_dialogs_field_name_title = 2131165214 // 0x7f07001e
                ;
    }
}
