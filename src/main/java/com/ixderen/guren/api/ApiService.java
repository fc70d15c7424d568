/*
 * Declares the endpoints of a local HTTP API for Retrofit, along with plain classes that serve as
 * JSON request bodies and as targets for parsing response text. A caller gets an implementation
 * from RetrofitClient.getApiService, calls a method to get a Call, and runs that Call once with
 * execute or enqueue. Gson writes request objects using their field names, so many fields use
 * snake_case: each name must equal its JSON key.
 */
package com.ixderen.guren.api;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Every method returns Call<ResponseBody>, so the compiler does not tie any response model below
 * to its endpoint, and callers must convert the body to the right one. Paths begin with "/", so they resolve from
 * the host root of the base URL.
 */
public interface ApiService {
    /**
     * Posts an AgentChatRequest as a JSON object with the keys message and slug.
     */
    @POST("/api/agent_chat/private_chat")
    Call<ResponseBody> sendPrivateChat(@Body AgentChatRequest agentChatRequest);

    /**
     * clearAgentMemory and getAgentMemory share one path and differ only in annotation. Here slug
     * is passed as a query argument, not as a path segment.
     */
    @DELETE("/api/agent_chat/memory")
    Call<ResponseBody> clearAgentMemory(@Query("slug") String slug);

    @GET("/api/agent_chat/memory")
    Call<ResponseBody> getAgentMemory(@Query("slug") String slug);

    /**
     * Group endpoints identify a group by group_id, passing it as a query argument in the GET ones
     * and inside the JSON body in the others that take it.
     */
    @GET("/api/groupchat/list")
    Call<ResponseBody> getGroupList();

    /**
     * Retrofit leaves out a query argument whose value is null, so a null groupId sends the
     * request with no group_id at all.
     */
    @GET("/api/groupchat/members")
    Call<ResponseBody> getGroupMembers(@Query("group_id") String groupId);

    @GET("/api/groupchat/history")
    Call<ResponseBody> getGroupHistory(@Query("group_id") String groupId);

    @HTTP(method = "DELETE", path = "/api/groupchat/delete", hasBody = true)
    Call<ResponseBody> deleteGroup(@Body DeleteGroupRequest deleteGroupRequest);

    /**
     * Adding and removing a member send the same GroupMemberRequest shape to two different paths.
     */
    @POST("/api/groupchat/add_member")
    Call<ResponseBody> addGroupMember(@Body GroupMemberRequest groupMemberRequest);

    @POST("/api/groupchat/remove_member")
    Call<ResponseBody> removeGroupMember(@Body GroupMemberRequest groupMemberRequest);

    @POST("/api/groupchat/rename")
    Call<ResponseBody> renameGroup(@Body RenameGroupRequest renameGroupRequest);

    @POST("/api/groupchat/send")
    Call<ResponseBody> sendGroupMessage(@Body GroupSendRequest groupSendRequest);

    @POST("/api/groupchat/create")
    Call<ResponseBody> createGroup(@Body CreateGroupRequest createGroupRequest);

    /**
     * The same /api/skills path is read with GET and written with POST; updateAgent and
     * deleteSkill address a single entry by slug.
     */
    @GET("/api/skills")
    Call<ResponseBody> getSkills();

    @POST("/api/skills")
    Call<ResponseBody> createAgent(@Body CreateAgentRequest createAgentRequest);

    @GET("/api/user/profile")
    Call<ResponseBody> getUserProfile();

    @GET("/api/user/active-model")
    Call<ResponseBody> getActiveModel();

    /**
     * Gson writes the map as one JSON object with one key per entry; ActiveModelResponse reads the
     * key model_id.
     */
    @PUT("/api/user/active-model")
    Call<ResponseBody> setActiveModel(@Body Map<String, String> map);

    @GET("/api/settings")
    Call<ResponseBody> getSettings();

    /**
     * {slug} is filled from the matching @Path argument. The text must fit in one path segment.
     */
    @GET("/api/skills/{slug}/meta")
    Call<ResponseBody> getSkillMeta(@Path("slug") String slug);

    @GET("/api/skills/{slug}/avatar")
    Call<ResponseBody> getAvatar(@Path("slug") String slug);

    @GET("/api/chat/{slug}/emotions")
    Call<ResponseBody> getEmotions(@Path("slug") String slug);

    /**
     * Combines a path slug with a DeleteRequest body that holds ts and role.
     */
    @POST("/api/chat/{slug}/delete")
    Call<ResponseBody> deleteMessage(@Path("slug") String slug, @Body DeleteRequest deleteRequest);

    /**
     * Sends the full CreateAgentRequest; under Gson's default settings, any field left null is
     * dropped from the JSON.
     */
    @PUT("/api/skills/{slug}")
    Call<ResponseBody> updateAgent(@Path("slug") String slug, @Body CreateAgentRequest createAgentRequest);

    @GET("/api/chat/{slug}/pending")
    Call<ResponseBody> getPending(@Path("slug") String slug);

    @GET("/api/chat/{slug}/history")
    Call<ResponseBody> getChatHistory(@Path("slug") String slug);

    /**
     * SendRequest carries the text plus a search flag, which Gson writes as JSON true or false.
     */
    @POST("/api/chat/{slug}/send")
    Call<ResponseBody> sendMessage(@Path("slug") String slug, @Body SendRequest sendRequest);

    @DELETE("/api/skills/{slug}")
    Call<ResponseBody> deleteSkill(@Path("slug") String slug);

    /**
     * Nested classes of an interface are implicitly public and static, so each can be built
     * without an ApiService instance.
     */
    class AgentChatRequest {
        public String message;
        public String slug;

        public AgentChatRequest(String slug, String message) {
            this.slug = slug;
            this.message = message;
        }
    }

    /**
     * Response classes declare only fields and no constructor, so Gson builds them through the
     * implicit no-argument constructor; a key missing from the JSON leaves the field null, 0 or
     * false.
     */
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

    class GroupMessage {
        public String content;
        public String reply_content;
        public String reply_to;
        public String role;
        public String sender;
        public String sender_avatar;
        /**
         * ts is kept as a String, so whatever timestamp format the server sends is held unparsed.
         */
        public String ts;
    }

    class GroupSendResponse {
        public String message;
        public String status;
    }

// 群聊模型

    class GroupSendRequest {
        /**
         * mention is always written; when mention is null, Gson leaves that key out of the JSON.
         */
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
     * All nine fields are strings, age included, so a value such as "18" is sent as JSON text, not
     * as a number.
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

        /**
         * Argument order matches field order; swapping two String arguments still compiles, so
         * callers must keep this order.
         */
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
         * Declared as Object, so Gson fills these with whatever the JSON holds: a LinkedTreeMap
         * for an object, a String, a Boolean, or a Double for any number.
         */
        public Object background;
        public Object bubble_style;
        /**
         * An absent key gives 0 here, which a caller cannot tell apart from a 0 that was actually
         * sent.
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



    class UserProfile {
        /**
         * accountId is camelCase, unlike the snake_case fields elsewhere, so the JSON key must be
         * spelled accountId exactly.
         */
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

    class PendingResponse {
        public String content;
        /**
         * done defaults to false when the key is absent.
         */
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

    class EmotionsResponse {
        /**
         * Two maps from a string key to a list of EmotionItem; Gson reads each into a
         * LinkedTreeMap, which keeps the JSON key order.
         */
        public Map<String, List<EmotionItem>> ai;
        public Map<String, List<EmotionItem>> user;
    }

    class EmotionItem {
        public String emotion;
        public String label;
        public String ts;
    }

    class DeleteRequest {
        public String ts;
        public String role;

        /**
         * Both values go in the body, so the message to delete is picked by ts and role together
         * within the path's slug.
         */
        public DeleteRequest(String ts, String role) {
            this.ts = ts;
            this.role = role;
        }
    }
}
