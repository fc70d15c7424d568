package com.ixderen.guren

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixderen.guren.api.ApiService.CreateAgentRequest
import com.ixderen.guren.api.ApiService.CreateAgentResponse
import com.ixderen.guren.api.ApiService.CreateGroupRequest
import com.ixderen.guren.api.ApiService.CreateGroupResponse
import com.ixderen.guren.api.ApiService.DeleteGroupRequest
import com.ixderen.guren.api.ApiService.GroupListResponse
import com.ixderen.guren.api.ApiService.GroupMemberRequest
import com.ixderen.guren.api.ApiService.GroupMessage
import com.ixderen.guren.api.ApiService.GroupSendRequest
import com.ixderen.guren.api.ApiService.GroupSendResponse
import com.ixderen.guren.api.ApiService.PendingResponse
import com.ixderen.guren.api.ApiService.SendRequest
import com.ixderen.guren.api.ApiService.SendResponse
import com.ixderen.guren.api.ApiService.SkillListResponse
import com.ixderen.guren.api.RetrofitClient
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Call

@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    private lateinit var data: File
    private val api = RetrofitClient.getApiService()

    @Before
    fun up() {
        data = Backend.up(RuntimeEnvironment.getApplication())
    }

    private fun <T> Call<ResponseBody>.read(type: Class<T>): T {
        val response = execute()
        assertEquals(200, response.code())
        return Gson().fromJson(response.body()!!.string(), type)
    }

    private fun get(path: String, token: String? = null): Pair<Int, String> {
        val conn = URL("http://127.0.0.1:5177$path").openConnection() as HttpURLConnection
        token?.let { conn.setRequestProperty("X-Guren-Token", it) }
        val code = conn.responseCode
        return code to (if (code == 200) conn.inputStream else conn.errorStream).bufferedReader().readText()
    }

    @Test
    fun theRestClientCreatesACharacterChatsAndRunsAGroup() {
        val created = api.createAgent(CreateAgentRequest("Lin", "lin.png", "女", "旧友", "20", "温柔", "", "", ""))
            .read(CreateAgentResponse::class.java)
        assertEquals("lin", created.slug)
        assertEquals(listOf("Lin"), api.getSkills().read(SkillListResponse::class.java).skills.map { it.name })

        val sent = api.sendMessage("lin", SendRequest("你好", false)).read(SendResponse::class.java)
        assertTrue(sent.content.startsWith("Lin") && sent.content.contains("你好"))
        val history = api.getChatHistory("lin").read(JsonObject::class.java).getAsJsonArray("messages")
        assertEquals(listOf("user", "assistant"), history.map { it.asJsonObject["role"].asString })
        val pending = api.getPending("lin").read(PendingResponse::class.java)
        assertTrue(pending.done)
        assertEquals(sent.content, pending.content)

        val group = api.createGroup(CreateGroupRequest("老友")).read(CreateGroupResponse::class.java)
        assertEquals("ok", api.addGroupMember(GroupMemberRequest(group.group_id, "lin")).read(JsonObject::class.java)["status"].asString)
        val reply = api.sendGroupMessage(GroupSendRequest(group.group_id, "大家好", null)).read(GroupSendResponse::class.java)
        assertTrue(reply.message.contains("大家好"))
        val messages = api.getGroupHistory(group.group_id).read(Array<GroupMessage>::class.java)
        assertEquals(listOf("我", "Lin"), messages.map { it.sender })
        assertEquals(1, api.getGroupList().read(GroupListResponse::class.java).groups.single().member_count)
        api.deleteGroup(DeleteGroupRequest(group.group_id)).read(JsonObject::class.java)
        assertTrue(api.getGroupList().read(GroupListResponse::class.java).groups.isEmpty())
    }

    @Test
    fun unknownCharactersAndGroupsAnswer404AndAnotherTokenAnswers401() {
        assertEquals(404, api.getSkillMeta("nobody").execute().code())
        assertEquals(404, api.sendMessage("nobody", SendRequest("hi", false)).execute().code())
        assertEquals(404, api.getGroupMembers("nogroup").execute().code())
        assertEquals(401, get("/api/proactive/collect", "0".repeat(64)).first)
        assertEquals(200, get("/api/proactive/collect", ServerManager.getLocalToken(RuntimeEnvironment.getApplication())).first)
    }

    @Test
    fun dueProactiveMessagesAreCollectedOnceAndPushesAreEmptied() {
        File(data, "skills.json").writeText("""{"lin": {"name": "Lin"}}""")
        val now = System.currentTimeMillis()
        File(data, "proactive.json").writeText(
            """[{"slug": "lin", "content": "在吗", "epoch_ms": ${now - 1000}},
                {"slug": "lin", "content": "晚安", "epoch_ms": ${now + 600000}}]""")
        File(data, "push.json").writeText("""[{"slug": "lin", "title": "Lin", "content": "早"}]""")

        assertTrue(get("/api/proactive/alarms").second.contains(""""epoch_ms": ${now + 600000}"""))
        val collected = get("/api/proactive/collect").second
        assertTrue(collected.contains("\"content\": \"在吗\"") && collected.contains("\"name\": \"Lin\""))
        assertTrue(!collected.contains("晚安"))
        assertEquals("""{"messages": []}""", get("/api/proactive/collect").second)
        assertTrue(get("/api/push/pending").second.contains("早"))
        assertEquals("""{"messages": []}""", get("/api/push/pending").second)
    }
}
