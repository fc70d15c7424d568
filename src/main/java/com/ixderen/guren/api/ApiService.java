package com.ixderen.guren.api;

import A2.a_2;
import A2.b_2;
import A2.f_2;
import A2.o_2;
import A2.p_2;
import A2.s_2;
import A2.t_2;

import java.util.List;
import java.util.Map;

import y2.c_2;

/**
 * Every method returns the raw c_2, so the compiler does not tie any response model below to its
 * endpoint, and callers must convert to the right one. Paths begin with "/", so they resolve from
 * the host root of the base URL.
 */
public interface ApiService {
    @o_2("/api/agent_chat/private_chat")
    c_2 sendPrivateChat(@a_2 AgentChatRequest agentChatRequest);

    /**
     * clearAgentMemory and getAgentMemory share one path and differ only in annotation. Here slug
     * is passed as a t_2 argument, not as a path segment.
     */
    @b_2("/api/agent_chat/memory")
    c_2 clearAgentMemory(@t_2("slug") String slug);

    @f_2("/api/agent_chat/memory")
    c_2 getAgentMemory(@t_2("slug") String slug);

    @f_2("/api/groupchat/list")
    c_2 getGroupList();

    @f_2("/api/groupchat/members")
    c_2 getGroupMembers(@t_2("group_id") String groupId);

    @f_2("/api/groupchat/history")
    c_2 getGroupHistory(@t_2("group_id") String groupId);

    @b_2("/api/groupchat/delete")
    c_2 deleteGroup(@a_2 DeleteGroupRequest deleteGroupRequest);

    @o_2("/api/groupchat/add_member")
    c_2 addGroupMember(@a_2 GroupMemberRequest groupMemberRequest);

    @o_2("/api/groupchat/remove_member")
    c_2 removeGroupMember(@a_2 GroupMemberRequest groupMemberRequest);

    @o_2("/api/groupchat/rename")
    c_2 renameGroup(@a_2 RenameGroupRequest renameGroupRequest);

    @o_2("/api/groupchat/send")
    c_2 sendGroupMessage(@a_2 GroupSendRequest groupSendRequest);

    @o_2("/api/groupchat/create")
    c_2 createGroup(@a_2 CreateGroupRequest createGroupRequest);

    /**
     * getSkills and createAgent share "/api/skills" and differ only in annotation. Per-agent calls
     * add the slug as a {slug} path segment.
     */
    @f_2("/api/skills")
    c_2 getSkills();

    @o_2("/api/skills")
    c_2 createAgent(@a_2 CreateAgentRequest createAgentRequest);

    @f_2("/api/user/profile")
    c_2 getUserProfile();

    @f_2("/api/user/active-model")
    c_2 getActiveModel();

    @p_2("/api/user/active-model")
    c_2 setActiveModel(@a_2 Map<String, String> map);

    @f_2("/api/settings")
    c_2 getSettings();

    /**
     * {slug} is filled from the matching s_2 argument. The text must fit in one path segment.
     */
    @f_2("/api/skills/{slug}/meta")
    c_2 getSkillMeta(@s_2("slug") String slug);

    @f_2("/api/skills/{slug}/avatar")
    c_2 getAvatar(@s_2("slug") String slug);

    @f_2("/api/chat/{slug}/emotions")
    c_2 getEmotions(@s_2("slug") String slug);

    @o_2("/api/chat/{slug}/delete")
    c_2 deleteMessage(@s_2("slug") String slug, @a_2 DeleteRequest deleteRequest);

    @p_2("/api/skills/{slug}")
    c_2 updateAgent(@s_2("slug") String slug, @a_2 CreateAgentRequest createAgentRequest);

    @f_2("/api/chat/{slug}/pending")
    c_2 getPending(@s_2("slug") String slug);

    @f_2("/api/chat/{slug}/history")
    c_2 getChatHistory(@s_2("slug") String slug);

    @o_2("/api/chat/{slug}/send")
    c_2 sendMessage(@s_2("slug") String slug, @a_2 SendRequest sendRequest);

    @b_2("/api/skills/{slug}")
    c_2 deleteSkill(@s_2("slug") String slug);

    /**
     * Field names are the wire keys. Renaming a field such as group_id or created_at changes the
     * payload, so the mixed snake_case and camelCase naming must be kept as is.
     */
    class AgentChatRequest {
        public String message;
        public String slug;

        public AgentChatRequest(String slug, String message) {
            this.slug = slug;
            this.message = message;
        }
    }

    class AgentChatResponse {
        public String content;
        public String status;
    }

    class AgentMemoryResponse {
        public String content;
        public String memory;
        public String status;
    }


    class GroupItem {
        public String avatar;
        public String created_at;
        public String group_id;
        public String last_msg;
        /**
         * A primitive int cannot be null; an absent key leaves 0.
         */
        public int member_count;
        public String name;
    }

    class GroupListResponse {
        public List<GroupItem> groups;
    }

    class MemberItem {
        public String avatar;
        public String identity;
        public String name;
        public String slug;
    }

    class GroupMembersResponse {
        public String group_id;
        public List<MemberItem> members;
        public String name;
    }

    /**
     * ts is a string, not a number. DeleteRequest identifies a message by the same kind of ts
     * value plus role.
     */
    class GroupMessage {
        public String content;
        public String reply_content;
        public String reply_to;
        public String role;
        public String sender;
        public String sender_avatar;
        public String ts;
    }

    class GroupSendResponse {
        public String message;
        public String status;
    }

// 群聊模型

    class GroupSendRequest {
        public String group_id;
        public String message;
        public String mention;

        public GroupSendRequest(String groupId, String message, String mention) {
            this.group_id = groupId;
            this.message = message;
            this.mention = mention;
        }
    }

    class GroupMemberRequest {
        public String group_id;
        public String slug;

        public GroupMemberRequest(String groupId, String slug) {
            this.group_id = groupId;
            this.slug = slug;
        }
    }

    class RenameGroupRequest {
        public String group_id;
        public String name;

        public RenameGroupRequest(String groupId, String name) {
            this.group_id = groupId;
            this.name = name;
        }
    }

    class DeleteGroupRequest {
        public String group_id;

        public DeleteGroupRequest(String groupId) {
            this.group_id = groupId;
        }
    }

    class CreateGroupResponse {
        public String group_id;
        public String message;
        public String name;
        public String status;
    }

    class CreateGroupRequest {
        public String name;

        public CreateGroupRequest(String name) {
            this.name = name;
        }
    }

// 角色模型

    class SkillListResponse {
        public List<SkillItem> skills;
    }

    class CreateAgentResponse {
        public String message;
        public String slug;
        public String status;
    }

    /**
     * updateAgent also sends this type. Every field is a String, including age and tags, so
     * arguments passed in the wrong order still compile. The order is name, avatar, gender,
     * identity, age, tags, appearance, backstory, setting.
     */
    class CreateAgentRequest {
        public String name;
        public String avatar;
        public String gender;
        public String identity;
        public String age;
        public String tags;
        public String appearance;
        public String backstory;
        public String setting;

        public CreateAgentRequest(String name, String avatar, String gender, String identity, String age, String tags, String appearance, String backstory, String setting) {
            this.name = name;
            this.avatar = avatar;
            this.gender = gender;
            this.identity = identity;
            this.age = age;
            this.tags = tags;
            this.appearance = appearance;
            this.backstory = backstory;
            this.setting = setting;
        }
    }

    class SkillItem {
        public String avatar;
        public String gender;
        public String identity;
        public String last_msg;
        public String name;
        public String occupation;
        public String slug;
        public String subtitle;
        public String updated_at;
    }


    // 设置模型
    class SettingsResponse {
        /**
         * Typed as Object so any shape is accepted. Callers must check the runtime type before
         * use.
         */
        public Object background;
        public Object bubble_style;
        /**
         * Primitive fields cannot be null. An absent key leaves 0 or false.
         */
        public int context_rounds;
        public int font_size;
        public boolean notify_on_reply;
        public String theme;
        public String thinking_style;
        public Object wan_model;
    }

    class ActiveModelResponse {
        public String model_id;
    }



    /**
     * accountId is camelCase, unlike most keys here, and the server key must match it exactly.
     */
    class UserProfile {
        public String accountId;
        public String avatar;
        public String bio;
        public int credits;
        public String gender;
        public String name;
    }


    class SkillMeta {
        public String avatar;
        public String description;
        public String gender;
        public String identity;
        public String name;
        public String occupation;
        public String subtitle;
    }


    class SendResponse {
        public String content;
        public String message;
        public String status;
    }

    /**
     * done is primitive, so an absent key reads as false.
     */
    class PendingResponse {
        public String content;
        public boolean done;
    }

    class SendRequest {
        public String message;
        public boolean search;

        public SendRequest(String message, boolean search) {
            this.message = message;
            this.search = search;
        }
    }

    /**
     * Two separate maps, one for ai and one for user. Each maps a string key to a list of
     * EmotionItem.
     */
    class EmotionsResponse {
        public Map<String, List<EmotionItem>> ai;
        public Map<String, List<EmotionItem>> user;
    }

    class EmotionItem {
        public String emotion;
        public String label;
        public String ts;
    }

    /**
     * A chat message is identified by its ts string together with its role, not by a numeric id.
     */
    class DeleteRequest {
        public String ts;
        public String role;

        public DeleteRequest(String ts, String role) {
            this.ts = ts;
            this.role = role;
        }
    }
}
